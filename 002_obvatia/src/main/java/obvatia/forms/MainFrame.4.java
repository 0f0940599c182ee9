package obvatia.forms;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.forms.garment.WorkOrderStatusControlForm;
import obvatia.ldap.LDAPInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JGenericScanPanelORS;
import obvatia.swing.ABSRepeatingKeyEventsFixer;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSStatusBar;
import obvatia.swing.EmbeddedPanelIC;
import obvatia.swing.JABSMainTabbedPane;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSSearchSideField;
import obvatia.swing.JABSSideBar;
import obvatia.swing.JABSSideButton;
import obvatia.swing.JABSSideIconButton;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryPanel;
import obvatia.swing.PullDownMenuIC;
import obvatia.util.ABSLights;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.AWTEventListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class MainFrame extends JFrame implements PullDownMenuIC,  AWTEventListener {
	static  ABSResourceBundle res;
	private JABSMenuBar menuBar;
	
	private JABSSideBar sideBar;
	private JABSSideBar sideBar2;
	private JABSMainTabbedPane tabPane;
	private transient ABSRepeatingKeyEventsFixer absRepeatingKeyEventsFixer;
	public ABSStatusBar statusBarPanel;
	private JABSSearchSideField searchField;
	private CardLayout cardLayout = new CardLayout();
	private JPanel internalAppPanel;
	
	private transient EmbeddedPanelIC []    rightPanelForm;
	private  MenuItem [] menuItems;
	private int noOfForms = 0;
	private int currentForm = -1;
	private JDialog dialog;
	ArrayList<JABSSideButton> sideButtonList = new ArrayList<>();
	ArrayList<JABSSideIconButton> sideIconButtonList = new ArrayList<>();
	ArrayList<JABSSideButton> sideButtonList2 = new ArrayList<>();
	ArrayList<JABSSideIconButton> sideIconButtonList2 = new ArrayList<>();
	MenuItem currentMenuItem;
	DashBoardForm dashBoardForm;
	transient java.util.Timer timerServerShutDownTime;
	public static final JPanel PANEL_FOR_TAB_PLUS = new JPanel();

	private boolean setMasterTableOrForm(MenuItem menuItem,  String pack,  String dialogName,  boolean isTable,  boolean isDialog,  boolean readOnly,
			                             String title,  boolean append,  boolean replace)throws Exception{
		setReplaceForm(replace);
		Class<?> cl = null;
		if (isTable){
			cl = Class.forName("obvatia.forms."+pack+"."+dialogName+"Table");
		}else{
			cl = Class.forName("obvatia.forms."+pack+"."+dialogName+"Form");
		}
		Class<?>[] parameter = new Class[]{Frame.class};
		Constructor<?> constr = cl.getConstructor(parameter);
		//============== beim Oeffnen der Picking Scan Form in der Menuleiste: pruefen, ob ein gueltiger Reason Code als
		//============== Systemeinstellung definiert worden ist
		if (!isDialog && !isTable && dialogName.equals("PickingScan")) {
			boolean sysSettingDefined = obvatia.forms.scan.PickingScanForm.isSystemConfigured();
			if (!sysSettingDefined) {
				// The Picking Scan screen cannot confirm picks without a valid reason code from
				// system setting REASONCODEFORPICKING, so the form is refused before anything is
				// built or any open tab is touched.
				String msg = "No (valid) reason code defined for confirmation of picking via system setting REASONCODEFORPICKING.\n" +
						     "Please contact your system administrator!";
				JOptionPane.showMessageDialog(getParent(), msg, getAppName(), JOptionPane.ERROR_MESSAGE);
				return(false);
			}
		}
		//============== beim Oeffnen des OutScanSortBatch Screens in der Menuleiste: pruefen, ob zwei gueltige Reason Codes fuer Ersatz und RAG-Waschung vorhanden sind
		//============== nur wenn System-Einstellung RAGAFTERREPLACEMENT auf 1 gesetzt ist
		if (!isDialog && dialogName.equals("OutScanSortBatch")) {
			int sysSettingRagAfterReplacement = ProxyAppServer.getInstance().getIntegerSettingValue("RAGAFTERREPLACEMENT");
			// Only when RAGAFTERREPLACEMENT is exactly 1 must both REPLACEMENTREASONCODE and
			// REPLACEMENTRAGREASON resolve to existing rows; any other value skips both lookups.
			if (sysSettingRagAfterReplacement == 1) {
				// Pruefung, ob gueltige Einträge für die System-Einstellungen REPLACEMENTREASONCODE und REPLACEMENTRAGREASON vorhanden sind
				String replacementReasonCodeFromSysSetting = ProxyAppServer.getInstance().getStringSettingValue("REPLACEMENTREASONCODE");
				String ragReasonCodeFromSysSetting = ProxyAppServer.getInstance().getStringSettingValue("REPLACEMENTRAGREASON");
				long rcID=-1;
				long rcID1=-1;
				try 
				{
					// A failed lookup is mapped to -1 so that a missing row and a server error
					// both end in the same error dialog and a refused open.
					rcID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", replacementReasonCodeFromSysSetting);
				} catch (Exception ex) {rcID=-1;}
				
				if (rcID<0)
				{
					String msg = "No existing Reason Code specified for system setting REPLACEMENTREASONCODE.\n" +
							     "Please contact your system administrator!";
					JOptionPane.showMessageDialog(getParent(), msg, getAppName(), JOptionPane.ERROR_MESSAGE);
					return(false);
				}
				try 
				{
					rcID1 = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("RAGREASON", "CODE", "RAGREASON_ID", ragReasonCodeFromSysSetting);
				} catch (Exception ex) 
				{
					rcID1=-1;
				}
				if (rcID1<0)
				{
					String msg = "No existing Reason Code specified for system setting REPLACEMENTRAGREASON.\n" +
							     "Please contact your system administrator!";
					JOptionPane.showMessageDialog(getParent(), msg, getAppName(), JOptionPane.ERROR_MESSAGE);
					return(false);
				}
			}
		}		
		
		
		//============== bei Oeffnen der Maske pruefen, ob passender MultiRead-Scanner als ABS-Systemeinstellung definiert ist
		if (!isDialog && (dialogName.contains("MultiRead") || dialogName.contains("SendToLaundry") || dialogName.contains("ReceiveFromLaundry")) && !dialogName.equalsIgnoreCase("MultiReadExceptionReason")) {
			if (!ABSSettings.getWorkstationSettings().isMultiReadScannerAttached() && !obvatia.forms.scan.MultiReadScanPanel.existsUHFMultiReader()) {
				JOptionPane.showMessageDialog(getParent(), res.getString("msgErrorNoMultiReadConfigAvailable"), getAppName(), JOptionPane.ERROR_MESSAGE);
				return(false);
			}
		}
		///////////////////////////
		int index =  noOfForms;
		// With no form open there is nothing to replace, so a replace request falls back to a
		// normal open at slot 0.
		if (noOfForms == 0) replace = false;
		if ( ! isDialog){
			if (! append && ! replace){
			  		// Neither append nor replace: every open form must close first, and a form
			  		// that refuses to close cancels the whole open.
			  		if (! emptyRightPanel())
			  			return(false);
			  		else
			  			index = 0;
			}else if (replace){
				  	// The current form may veto its own destruction; in that case the new form is
				  	// not opened and the old one stays in its slot.
				  	if (  rightPanelForm != null  && rightPanelForm[currentForm] != null)
				  		if (! rightPanelForm[currentForm].actionDestroy())
				  			return(false);
				  ABSUtil.tryToRunGc();		
				  if (ABSSettings.getCurrentOpenedForm() != null){
					  ProxyAppServer r = ProxyAppServer.getInstance();
					  // The server is told the replaced form is no longer open before its slot is
					  // reused.
					  r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), false, ABSSettings.getCurrentOpenedForm());
				  }
				  index = currentForm;
				  // With several forms the old one sits in a tab at the same index; with a single
				  // form it sits in the "UNU" card of internalAppPanel instead.
				  if (tabPane.getTabCount() > 0){
					  tabPane.removeTabAt(index);
				  }
				  else{
					  if (rightPanelForm[0] != null){
			    	      internalAppPanel.remove((Component)rightPanelForm[0]);
					  }
				  }
			}
			// Slots 0 to 10 are the most this frame accepts; an eleventh new form is refused
			// without a message.
			if (index >= 11)
				return(false);
			currentForm = index;
		    // menuItems and rightPanelForm are parallel arrays indexed by the same slot, and
		    // openComports reads the menu item of a slot to name the current form.
		    menuItems[index] =   menuItem;
		    ///// destroy old frame
			if (rightPanelForm[index] != null && rightPanelForm[index].cleanUpAllComponents())
				rightPanelForm[index] = null;
		}
		/////////////////////////////////////////////////////////////////////////////////
		
		// den Menuepunkt "Refresh Screen" standardmaessig disablen und anschliessend nur einschalten, wenn
		// wirklich eine Tabellenmaske geroffnet wird 
		menuBar.enableRefreshGrid(false);
		ABSSettings.setDefaultFont();
		Object[] p = new Object[]{this};
		ABSSettings.setOpenedFormForReportEngine(dialogName);
		if (isDialog){
			
			
			if ( dialogName.equals("TSPickWorkOrder") ) {  
		            boolean useWorkOrderPicking = ProxyAppServer.getInstance().getBooleanSettingValue("USEWORKORDERPICKING");
		            if (!useWorkOrderPicking) {
		            	JOptionPane.showMessageDialog(getParent(), "System is not configured for PO based on picked work order!", getAppName(), JOptionPane.INFORMATION_MESSAGE);
		            	return(false);
		            } 
		    } 

			if ( dialogName.equals("ReportReturnRentIncome") || dialogName.equals("ReportMinimumRentIncome") ) {  
	            boolean settlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
	            if (settlementActive) {
	            	JOptionPane.showMessageDialog(getParent(), "System Setting SETTLEMENTACTIVE is set to YES. Form is not available!", getAppName(), JOptionPane.INFORMATION_MESSAGE);
	            	return(false);
	            } 
		    } 
			
			
			// Every open form releases its COM ports before the dialog takes over, since only one
			// screen at a time is meant to hold the scanner ports; loops run to noOfForms
			// inclusive to cover the slot being filled.
			for (int i=0;i<noOfForms+1;i++){
				closeComports(i);
			}
			// dialogNameForToolTips is set only while the constructor runs so tooltip setup inside
			// it can see which screen is being built, then cleared.
			dialogNameForToolTips = dialogName;
		    dialog = (JDialog)constr.newInstance(p);
		    dialogNameForToolTips = null;
		    dialog.setTitle(title);
		    dialog.requestFocus();
		    if (dialog instanceof ABSSelectionDialog) {
		    	((ABSSelectionDialog)dialog).setFormOpenedFromMenu(true);
		    }
		    // The flag is set again after queued construction events have run, in case the dialog
		    // resets it during its own initialisation.
		    javax.swing.SwingUtilities.invokeLater(new Runnable() {
		    	public void run() {
		    		if (dialog != null && dialog instanceof ABSSelectionDialog) {
		    			((ABSSelectionDialog)dialog).setFormOpenedFromMenu(true);
		    		}
		    	}
		    });
		 
		}else{
			if (isTable){
				for (int i=0;i<noOfForms+1;i++){
					closeComports(i);
				}
				try{
				   // On any failure the new form's ports are closed and the exception rethrown, so
				   // a half-built form does not keep a port open.
				   rightPanelForm[index] = (EmbeddedPanelIC)constr.newInstance (p);
				   // Access level 1 means read-only and 0 means full access, as taken from the
				   // menu item.
				   if (readOnly)
					  rightPanelForm[index].setAccessLevel(1);
				   else
					  rightPanelForm[index].setAccessLevel(0);  
				   updateForm(title,  (Component)rightPanelForm[index],  index,   replace);  
				   rightPanelForm[index].setFocusFields();
				   rightPanelForm[index].displayCounter();
				   rightPanelForm[index].setTitle(title);
				   menuBar.enableRefreshGrid(true);
				}catch(Exception e){
				   	closeComports(index);
					throw e;
				}
			}else{
				for (int i=0;i<noOfForms+1;i++){
					closeComports(i);
				}
				// Delivery note screens use their own font, applied after setDefaultFont above so
				// it is not overwritten.
				if (dialogName.equals("DeliveryNote")  ||  dialogName.equals("BulkDeliveryNote")) 
					ABSSettings.setDeliveryNoteFont();
			
				try{
					   rightPanelForm[index] = (EmbeddedPanelIC)constr.newInstance (p);
					   if (readOnly)
						  rightPanelForm[index].setAccessLevel(1);
					   else
						  rightPanelForm[index].setAccessLevel(0);
					   // Das readOnly-Flag schon beim Oeffnen der Maske in der WorkOrderStatusControlForm setzen
					   if (dialogName.equals("WorkOrderStatusControl") && rightPanelForm[index] instanceof WorkOrderStatusControlForm) {
						   ((WorkOrderStatusControlForm)rightPanelForm[index]).setAccessLevelFromMenu(readOnly ? 1 : 0);
					   }
					   if (rightPanelForm[index] instanceof JGenericScanPanel) {
						   dialogNameForToolTips = dialogName;
						   ((JGenericScanPanel)rightPanelForm[index]).initializeTooltips();
						   dialogNameForToolTips = null;
					   }
					   if (rightPanelForm[index] instanceof JGenericScanPanelORS) {
						   ((JGenericScanPanelORS)rightPanelForm[index]).initializeTooltips();
					   }
					   updateForm(title,  (Component)rightPanelForm[index],  index,   replace);
				       rightPanelForm[index].setFocusFields();
					   rightPanelForm[index].displayCounter();
					   rightPanelForm[index].setTitle(title);
					}catch(Exception e){
					   	closeComports(index);
						throw e;
					}  
			}
		}
		// The slot count grows only for a new slot; a replace reuses currentForm and leaves
		// noOfForms unchanged.
		if (! isDialog){
		   if (tabPane.getTabCount() > 0){
		       tabPane.setSelectedIndex(index);	
		       cardLayout.show(internalAppPanel, "TAB");
		   }
		   else
			   cardLayout.show(internalAppPanel, "UNU");
		   currentForm = index;
		   if (! replace)
			   noOfForms++;
		}
		updateClientMemoryUsageInformation();
		return(true);
	}
	
	private String dialogNameForToolTips = null;

	public void disposeLastDlg(){
		if (dialog != null){
			dialog.dispose();
			dialog = null;
		}
		updateClientMemoryUsageInformation();
	}
	/**
	 * Layout rule: one form lives alone in the "UNU" card; from two forms on, all forms move into
	 * tabs. When the second form arrives, form 0 is taken out of the card and re-added as tab 0
	 * before the new tab.
	 */
	private void updateForm(String title,  Component component,  int index,   boolean replace){
		closeComPortsOfPreviousOpenedForms();
		// The "+" tab is always removed first and re-added last so it stays the final tab and tab
		// indexes match form slots.
		removeTabPlus();
		if (replace){
			if (noOfForms == 1){
				internalAppPanel.add(component, "UNU");
				((EmbeddedPanelIC)component).setParentTabbedPane(null,  index);
				openComports(index);
			}else{
			   tabPane.insertTab(title, null, (Component)rightPanelForm[index],null, index);
			   rightPanelForm[index].setParentTabbedPane(tabPane, index);
			   // The "+" tab is shown only while fewer than 9 forms are counted, so the tab row
			   // cannot offer more new tabs past that count.
			   if (noOfForms < 9)
			       addTabPlus();
			}
		}else{
		   if (noOfForms == 0){
			 	
			internalAppPanel.add(component, "UNU");
			((EmbeddedPanelIC)component).setParentTabbedPane(null,  index);
			openComports(index);
		   }else
			  if (noOfForms == 1){
		   		 internalAppPanel.remove((Component)rightPanelForm[0]);
		   		 closeComports(0);
		   		 tabPane.addTab(rightPanelForm[0].getTitle(), (Component)rightPanelForm[0]);
		   		 rightPanelForm[0].setParentTabbedPane(tabPane, 0);
		   		 tabPane.addTab(title,component);
		   		 ((EmbeddedPanelIC)component).setParentTabbedPane(tabPane, index);
		   		 addTabPlus();
				
		   }else{
			   tabPane.addTab(title, component);
			   ((EmbeddedPanelIC)component).setParentTabbedPane(tabPane, index);
			   if (noOfForms < 9)
			     addTabPlus();
			
		   }
		}
		boolean existsWizardTab = existsOpenedWizardTab();
		menuBar.enableWorkflowToolbar(!existsWizardTab);
		// Ports are closed again after the tab changes and then opened only for the form at index,
		// so only the shown form holds them.
		closeComPortsOfPreviousOpenedForms();
		openComPortsForCurrentOpenedForm(index);
		updateClientMemoryUsageInformation();
	}
	
	
	
	private void removeTabPlus(){
		// Removing at j shifts later tabs down one; this relies on there being at most one "+"
		// tab.
		for (int j = 0;j < tabPane.getTabCount();j++){
	    	if (isTabPlus(tabPane.getComponentAt(j))){
	    		tabPane.remove(j);
		    }
		}
		
	}
	
	private void addTabPlus(){
		tabPane.addTab("+", PANEL_FOR_TAB_PLUS);
	}
	/**
	 * Counts real forms only; the "+" tab and null components are not counted.
	 */
	public int countTabsWithoutTabPlus(){
		int noOfTabs = 0;
		for (int i=0;i<tabPane.getTabCount();i++){
		  Component tab = tabPane.getComponentAt(i);
		  if ((tab != null) && (! isTabPlus(tab)))
			  noOfTabs++;
		}
		return(noOfTabs);
	}
	private void closeComPortsOfPreviousOpenedForms(){
	   	for (int i=0;i<noOfForms+1;i++){
			closeComports(i);
		}
	}
	private void openComPortsForCurrentOpenedForm(int index){
		for (int i=0;i<(noOfForms+1);i++){
			if (i == index)
			   openComports(i);	
		}
	}
	/**
	 * Out-of-range slots and menu items without dialogs are skipped; the current-form code is
	 * recorded before the form opens its ports.
	 */
	private synchronized void openComports(int index){
		if (menuItems.length <= index)
			return;
		if (menuItems[index].getDialogs() == null)
			return;
		if (menuItems[index] != null)
			ABSSettings.setCurrentOpenedForm(menuItems[index].getDialogs().getCode());
		try{
		   if (rightPanelForm[index] != null)
			   rightPanelForm[index].openComports();
		}catch(Exception ex){
			ex.printStackTrace();
			ExceptionHandler.handleWithDialog(ex, "Error");
		}
	}
	/**
	 * When no tab is selected (single form in the "UNU" card), index is -1 and slot 0 is used.
	 */
	public void openComportsOnCurrentForm(){
		if (tabPane != null){
			int index = tabPane.getSelectedIndex();
			try{
			   if (rightPanelForm != null && rightPanelForm.length > 0){	
			    	if (index == -1){
			    	   if (rightPanelForm[0] != null)
						   rightPanelForm[0].openComports();
			    	}else{
			           if (rightPanelForm[index] != null)
						   rightPanelForm[index].openComports();
			    	}
			    	
			   }
			}catch(Exception ex){
				ExceptionHandler.handleWithDialog(ex, "Error");
			}
		}
	}
	/**
	 * Prefers a data-entry form's counter table; a table form either shows its own counter or
	 * clears the status bar counter lines.
	 */
	private void refreshStatusBarCounter(int formIndex){
		 if (rightPanelForm == null) return;
		 if (currentForm == -1) return;
		 if (rightPanelForm[currentForm] instanceof JDataEntryPanel){
		   if (  ((JDataEntryPanel)rightPanelForm[currentForm]).getPresentationObject() != null
				  && ((JDataEntryPanel)rightPanelForm[currentForm]).getPresentationObject().getTableForCounter() != null)
			  ((JDataEntryPanel)rightPanelForm[currentForm]).getPresentationObject().getTableForCounter().displayCounter();
		 }else
			 if (rightPanelForm[currentForm] instanceof JABSTablePanel){
			  if (((JABSTablePanel)rightPanelForm[currentForm]).isDisplayCounterInStatusBar())
			    ((JABSTablePanel)rightPanelForm[currentForm]).displayCounter();
			  else
				 MainFrame.getInstance().statusBarPanel.resetCounterLines();
			 }
	}
	

	private synchronized void closeComports(int index){
		if (rightPanelForm.length > index){
		   if (rightPanelForm[index] != null){		
			  rightPanelForm[index].closeComports();
		   }
		}
	}
	public void setCurrentOpenForm(){
		int index = tabPane.getSelectedIndex();
		// A negative selection means no tabs, in which case the single form is in slot 0.
		if (index < 0) index = 0;
		if (index >= 0 && menuItems[index] != null)
			ABSSettings.setCurrentOpenedForm(menuItems[index].getDialogs().getCode());
	}
	public   MenuItem []  getMenuItems(){
		return(menuItems);
	}
	/**
	 * The resource bundle is reloaded and the current menu item cleared so texts and menus are
	 * rebuilt in the new language.
	 */
	public void fileLanguage_action(){
		menuBar.refresh();
		statusBarPanel.reloadResourceFile();
		statusBarPanel.refreshBUText();
		refreshSideBar();
		currentMenuItem = null;
		LDAPInfo.getInstance().languageChanged();
		res = ABSResourceBundle.getBundle("MainFrame_Res");
		if (tabPane != null){
			tabPane.clearResourceBundle();
		}
	}
	public void filePrint_action(){
		if (rightPanelForm == null || currentForm == -1){
		  JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_table_to"));
		  return;
		}
		if (rightPanelForm[currentForm].getTableToExport() == null){
			JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_table_to"));
		    return;
		}
	    JABSTablePanel table = rightPanelForm[currentForm].getTableToExport();
	  	// The wait cursor is reset only if printing returns normally; an exception leaves it set.
	  	setCursor(new Cursor(Cursor.WAIT_CURSOR));
	  	table.actionPrint(true);
	  	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	  	
	}
	/*
	 * Voraussetzung: Es muss eine TableForm offen sein und angezeigt werden
	 * */
	public void viewRefreshGrid()  {
		if (rightPanelForm == null || currentForm == -1 || !(rightPanelForm[currentForm] instanceof JABSTablePanel)){
			  JOptionPane.showMessageDialog(this, "There is no table to refresh!", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			  return;
		}
		
		
		((JABSTablePanel)rightPanelForm[currentForm]).actionRefreshGrid();

		
	}

	public   void fileExport_action(){
		if (rightPanelForm == null || currentForm == -1)
		  JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_table_to1"));
		else{
		  if (rightPanelForm[currentForm].getTableToExport() == null)
		  	JOptionPane.showMessageDialog(this, res.getString("msgExportTable"));
		  else{
			 JABSTablePanel table = rightPanelForm[currentForm].getTableToExport();
			 // An empty table is not exported; the user gets a message instead of an empty file.
			 if (table.getTableModel().getRowCount() == 0)
			    JOptionPane.showMessageDialog(table, res.getString("msgNoRecords"));
			 else{
			    
				table.exportTableToFile();
			 }
		  } 
		}
	}
	/**
	 * Releases menus, side bars, buttons, the search field, dashboard, shutdown timer and
	 * key-event fixer before dispose so their listeners and timer threads do not outlive the
	 * frame.
	 */
	public   void actionDispose(){
		ABSLights.setInstanceNull();
		if (tabPane != null){
			tabPane.removeAll();
			tabPane = null;
		}
		if (menuBar != null) {
			menuBar.menugroups.clear();
			menuBar.miList.clear();
			menuBar.menus.clear();
			JABSPresentationObject.destroyComponents(menuBar);
		} 
		if (sideBar != null){
			sideBar.removeAllSideButton();
			JABSPresentationObject.destroyComponents(sideBar);
		}
		if (sideBar2 != null){
			sideBar2.removeAllSideButton();
			JABSPresentationObject.destroyComponents(sideBar2);
		}
		
		disposeBtnList(sideButtonList);
		disposeBtnList(sideButtonList2);
		
		disposeIconList(sideIconButtonList);
		disposeIconList(sideIconButtonList2);
		
		sideButtonList.clear();
		sideIconButtonList.clear();
		
		sideButtonList2.clear();
		sideIconButtonList2.clear();
		
		 
		
		if (searchField != null){
			searchField.actionDestroy();
			searchField = null;
		}
		if (dashBoardForm != null)
			dashBoardForm.actionClose();
		
		if (timerServerShutDownTime != null){
		  timerServerShutDownTime.cancel();
		  timerServerShutDownTime = null;
		}
		if (absRepeatingKeyEventsFixer != null) {
			absRepeatingKeyEventsFixer.remove();
			absRepeatingKeyEventsFixer = null;
		}
		
		dispose();
		
	}
	
}
