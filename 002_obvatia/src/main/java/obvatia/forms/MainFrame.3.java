package obvatia.forms;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.forms.garment.WorkOrderReferenceNumberTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.EmbeddedPanelIC;
import obvatia.swing.JABSMainTabbedPane;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSSearchSideField;
import obvatia.swing.JABSSideIconButton;
import obvatia.swing.PullDownMenuIC;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import java.awt.Cursor;
import java.awt.event.AWTEventListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class MainFrame extends JFrame implements PullDownMenuIC, AWTEventListener {	
	static ABSResourceBundle  res;

	private JABSMainTabbedPane tabPane;
	private JABSSearchSideField searchField;


	private transient EmbeddedPanelIC rightPanelForm[];
	
	private MenuItem [] menuItems;
	private int currentForm = -1;
	private long prevSavedMenuItemId = -1;
	
	private static boolean isReplaceForm = false;
		
	String user;

	ArrayList<JABSSideIconButton> sideIconButtonList = new ArrayList<JABSSideIconButton>(); 
	ArrayList<JABSSideIconButton> sideIconButtonList2 = new ArrayList<JABSSideIconButton>();//sidebar buttons in full descriptions
	MenuItem currentMenuItem = null;
	
	String[] packages = new String[]{"erp","uhf","customer","product","plant","delivery","applicationaccess","contract","garment","billing","scan","pwb","ors","database"};
	
    JPanel glassPane;
	
	
	public static boolean append = false;
	
	private boolean frameIsClosing = false;
	

	
	protected void debugUserAction(String actionName) {
		if (ABSSettings.SWING_LOGGER.isDebugEnabled()) {
			ABSSettings.SWING_LOGGER.debug("MainFrame "+ actionName +" ");
		}
	}	
	
	
	private void debugTabChanged(String actionName, int currentForm) {
		if (ABSSettings.SWING_LOGGER.isDebugEnabled()) {
			String tabName ="";
			try {
				// A negative index means no tab is selected and the title stays empty.
				if(currentForm >= 0){
					tabName = this.tabPane.getTitleAt(currentForm);
				}
			}
			catch (Exception ex) {
				// silent try to get title of the tab
			}
			debugUserAction(actionName + " "+currentForm+" \""+tabName+"\"");
		}
	}
	
	
	private void debugSideIconButtonClick(MenuItem menuItem, boolean append, boolean replace) {
		if (ABSSettings.SWING_LOGGER.isDebugEnabled()) {
			// When menuItem is null the fallback branch calls toString on null and throws.
			debugUserAction("actionSideIconButtonClick "+((menuItem != null && menuItem.getDialogs() != null) ? menuItem.getDialogs().getCode() : menuItem.toString()) + " append="+append+" replace="+replace);
		}
	}

	
	
	public void saveLastUsedDialog(MenuItem menuItem){
		// Nothing is saved while the frame closes, so the dialog recorded before closing is kept.
		if(this.frameIsClosing) {
			return;
		}
		if (menuItem != null) {
			if (ABSSettings.getWorkstationSettings().isPreferenceOpenLastUsed()) { 
				// The last-used code is written only when the menu item changes, avoiding a write
				// for every reopen of the same item.
				if(this.prevSavedMenuItemId != menuItem.getID()){
					LastUserProperties.setLastUsedDialogCode(menuItem.getDialogs().getCode(), menuItem.getID());
					this.prevSavedMenuItemId = menuItem.getID();
				}
				return;
			}
		}
	}

	
	public void openLastUsedDialog() {
		if (!ABSSettings.getWorkstationSettings().isPreferenceOpenLastUsed()) { 
			return;
		}
		
		ArrayList<MenuItem> items = null;
		try {
			String dialogCode = LastUserProperties.getLastUsedDialogCode();	
			if (dialogCode == null || "".equals(dialogCode)) {
				return;
			}
			SysUserProfile user = (SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
			// The ABSADM group is looked up with -999 as its group id instead of its own id.
			long userGroupId = ((user.getUserGroup().getGroupName().equals("ABSADM")) ? -999 : user.getUserGroup().getID());
			items = ProxyAppServer.getInstance().getApplicationAccessMgr().getAllLicensedMenuItemsForCode(userGroupId, ABSSettings.getCurrentBusinessUnit().getPlant().getID(), dialogCode);
		}
		catch(Exception ex){
			ExceptionHandler.handle(ex);
		}

		MenuItem item = null;
		if (items != null && items.size() > 0) {
			item = items.get(0);
			// The stored menu item id picks among several items sharing one dialog code; the first
			// item is used when none matches or no id is stored.
			long lastUsedMenuItemId = LastUserProperties.getLastUsedMenuItem();
			if (lastUsedMenuItemId > 0) {
				for (MenuItem i : items) {
					if (i.getID() == lastUsedMenuItemId) {
						item = i;
						break;
					}
				}
			}
		}
		
		if (item != null) {
			try {
				final MenuItem fItem = item;
				// openMenuItem touches Swing components, so it is run on the event dispatch
				// thread.
				ABSUtil.executeOnEventDispatchThread(new Runnable() {
					public void run() {
						openMenuItem(fItem);
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			
		}
	}
	
	
	
	public void openMenuItem(MenuItem menuItem){
		// Uses the static append flag; replace is always its opposite, so exactly one of the two
		// is true here.
		openMenuItem(menuItem,append,!append);
	}
	//Method used when an opening option from the top menu is used
	public void openMenuItem(MenuItem menuItem, boolean append, boolean replace){
		JABSMenuBar menuBar = getInstance().getABSMenuBar();
		MenuItem openMenuItem = currentMenuItem;
		int index = this.tabPane.getSelectedIndex();
		if(index >= 0) {
			openMenuItem = this.menuItems[index];
		}
		// A dialog-only item opened from a lone wizard tab keeps the current workspot; in every
		// other case the menu bar is switched to the workspot of the item's menu first, so the
		// side bar navigation below happens in the right workspot.
		boolean res = this.tabPane.getTabCount() <= 1 && openMenuItem != null && openMenuItem.isForWizard() && menuItem.getDialogs().isDialogOnly();
		if(!res ){	
			if(!ABSSettings.getCurrentWorkspot().equals(ABSSettings.getWorkspotDescription(menuItem.getMenuGroup().getMenu()))){
				menuBar.actionWorkspotChanged(menuItem.getMenuGroup().getMenu());
				menuBar.setSelectedWorkspot(menuItem.getMenuGroup().getMenu());
				
			}
		}

		navigateInSideBarOnSideButtonClick(menuItem);
		actionSideIconButtonClick(menuItem,append,replace);
		// The static append flag is one-shot: it is reset after every open so the next
		// single-argument openMenuItem call replaces again unless a caller sets it anew.
		MainFrame.append = false;
	
}	
	
	
	//method to open a form
	public boolean actionSideIconButtonClick(MenuItem menuItem, boolean append, boolean replace) {
		debugSideIconButtonClick(menuItem, append, replace);
		if (!ABSSettings.isAutoOpenSidebar()) {
			this.glassPane.setVisible(false);
		}
		if (menuItem.getDialogs() != null && !menuItem.getDialogs().isActive()) {
			ExceptionHandler.handleWithDialog(new Exception(menuItem.getDialogs().getCode() + " " + res.getString("msgDialog_inactive_detail")), res.getString("msgDialog_inactive"));
			return false;
		}
		boolean readOnly;
		boolean gridOnly;
		boolean dialogOnly;
		String dialogName;
		String title;
		boolean showAsGrid = ABSSettings.isShowAsGrid();
		
		if(menuItem.isForWizard()){
			showAsGrid = false;
		}

		
		MenuItem openMenuItem = currentMenuItem;
		int index = this.tabPane.getSelectedIndex();
		if(index >= 0) {
			openMenuItem = this.menuItems[index];
		}
		// When both the open tab and the new item are non-dialog forms, wizard status overrides
		// the caller's flags: wizard over wizard replaces the tab, while mixing a wizard with a
		// normal form always appends a new tab so neither is lost.
		if( openMenuItem != null && (!openMenuItem.getDialogs().isDialogOnly()) && (!menuItem.getDialogs().isDialogOnly())){
			if(menuItem.isForWizard() && openMenuItem.isForWizard()){
				append = false;
				replace = true;
			}else if(!menuItem.isForWizard() && openMenuItem.isForWizard()){
				append = true;
				replace = false;
			}else if(menuItem.isForWizard() && !openMenuItem.isForWizard()){
				append = true;
				replace = false;
			}
		}
		currentMenuItem = menuItem;
		readOnly = menuItem.isReadOnly();
		gridOnly = menuItem.getDialogs().isGridOnly();
		dialogOnly = menuItem.getDialogs().isDialogOnly();
		dialogName = menuItem.getDialogs().getCode();
		title = null;
		title = menuItem.getFirstDescription().getDescription();
		// Only the first ampersand, used as a mnemonic marker, is removed from the tab title; for
		// example "&Customer" becomes "Customer".
		int mnemonicIndex = title.indexOf("&");
		if(mnemonicIndex >= 0) {
			title = title.substring(0, mnemonicIndex) + title.substring(mnemonicIndex + 1);
		}
		// A single-task user group may only edit dialogs that are themselves single-task; all
		// others open read-only.
		if(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().isSingleTask() && !menuItem.getDialogs().isSingleTask()){
			readOnly = true;
		}
		
		// demo dialogs become read only the day after their demo end date
		Date demoEndDate = menuItem.getDialogs().getDemoEndDate();
		// cal.clear() before setTime makes the result depend only on the demo end date. Example:
		// an end date of the 10th gives the 11th at the same time of day, and the dialog turns
		// read-only once the current time passes that point.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(demoEndDate);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		Calendar currentDate = Calendar.getInstance();
		if (menuItem.getDialogs().isDemo() && cal.before(currentDate)) {
			readOnly = true;
		}
		
		if(dialogName.equals("TurnoverGroup") || dialogName.equals("TurnoverGroupsPerProduct") || dialogName.equals("SalesJournalGroup")) {
			boolean settingUseTurnoverGroup = ProxyAppServer.getInstance().getBooleanSettingValue("USETURNOVERGROUP");
			if(!settingUseTurnoverGroup){
				if(dialogName.equals("TurnoverGroup")){
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgLaundry_not_use_turnover")), res.getString("msgForm_cannot_be_loaded"));
				}
				if(dialogName.equals("TurnoverGroupsPerProduct")){
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgLaundry_not_use_turnover")), res.getString("msgForm_cannot_be_loaded"));
				}
				if(dialogName.equals("SalesJournalGroup")){
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgLaundry_not_use_turnover")), res.getString("msgForm_cannot_be_loaded"));
				}
				return false;
			}
		}
		else if (dialogName.equals("ARTransactionType") && (!ProxyAppServer.getInstance().getSysUserProfile().isSysadmin())){
			ExceptionHandler.handleWithDialog(new Exception(res.getString("msgForm_for_admin_only")), res.getString("msgForm_cannot_be_loaded"));
			return false;
		}
		else if(dialogName.equals("Contact")) {
			try {
				if(!ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTACTMANAGER")) {
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgContactManagerLicense")), res.getString("msgForm_cannot_be_loaded"));
					return false;
				}
				UserGroup ug = (UserGroup) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getID(), UserGroup.class);
				if(!ug.isContactManagerActive()) {
					readOnly = true;
				}
			}
			catch (Exception ex) {
				// If the license or user group check throws, the contact form still opens, but
				// read-only.
				readOnly = true;	
				ExceptionHandler.handleWithDialog(new Exception(""), res.getString("msgContactManagerLicenseExpired") + " !");
			}
		}
		// These dialogs only run batch actions, so a read-only copy would be useless and they are
		// refused instead of opened.
		if(readOnly && (dialogName.equals("GenerateInvoices") || 
				dialogName.equals("GenerateStatements") || 
				dialogName.equals("GeneratePackingNote") || 
				dialogName.equals("ExportCountSeqToHHT") || 
				dialogName.equals("ExportFixedInfoToHHT") || 
				dialogName.equals("RecordLostBusiness") || 
				dialogName.equals("ReturnToStock") || 
				dialogName.equals("PutRemoveFlagsInBatch") || 
				dialogName.equals("DeletePackingNote")  || 
				dialogName.equals("CleanUpDeliveryVariations")  || 
				dialogName.equals("CleanUpDeliveryNotes")  || 
				dialogName.equals("CleanUpWeighingTicket")  || 
				dialogName.equals("CleaningUpInvoices") ||
				dialogName.equals("CancelWeighingTicket") ||
				dialogName.equals("PriceUpdate")||
				dialogName.equals("ImportInOutScans")		
				)){
			ExceptionHandler.handleWithDialog(new Exception(res.getString("msgReadOnly")), res.getString("msgForm_cannot_be_loaded"));
			return false;
		}
		try{
			if (((dialogName.equals("InScan")) || (dialogName.equals("OutScan")) || (dialogName.equals("OutScanSortBatch"))) && 
				ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BATCHJOB") 
			){
              // The result of emptyRightPanel decides whether to stop; when it returns true,
              // opening continues normally for InScan, OutScan and OutScanSortBatch.
              if(!emptyRightPanel()){
            	  return false;
              }
			}
		}catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		try{
			if ((dialogName.equals("OutScanSortBatch")) || 
					(dialogName.equals("OutScan") && ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BATCHJOB"))){
				// Sort batch and batch-job out-scans need a plant department; without one the form
				// is refused after the right panel is emptied.
				if (ABSSettings.getCurrentPlantDepartment() == null){
					if(!emptyRightPanel()){
						return false;
					}
					else  {
						ExceptionHandler.handleWithDialog(new Exception(res.getString("msgNoPlantDept")), res.getString("msgForm_cannot_be_loaded"));
						return false;
					}
				}
			}
		}
		catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		try{
			boolean hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
			// With advanced purchasing licensed, these two legacy forms are refused; the right
			// panel is emptied first and the refusal dialog shown only if that succeeded.
			if (dialogName.equals("Purchasing") && hasAdvancedPurchasing) {
				if(!emptyRightPanel()){
					return false;
				}
				else  {
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgPurchasingFormNotAvailable")), res.getString("msgForm_cannot_be_loaded"));
					return false;
				}
			}
			else if (dialogName.equals("ReceiveItemsFromPO") && hasAdvancedPurchasing) {
				if(!emptyRightPanel()){
					return false;
				}
				else  {
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgReceiveItemsFromPOFormNotAvailable")), res.getString("msgForm_cannot_be_loaded"));
					return false;
				}
			}
		}
		catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		if ((dialogName.equals("LoadCarts") || dialogName.equals("AssemblePackScan") || dialogName.equals("ORPackStatusControl") || dialogName.equals("ConfirmSterilization") || dialogName.equals("SterilizationRunStatusControl")) && !ABSSettings.getCurrentBusinessUnit().isOrServicingBU()) {
			ExceptionHandler.handleWithDialog(new Exception(""), res.getString("msgOnlyORServicingBU"));
			return false;
		}
		if (dialogName.equals("WorkOrderReferenceNumber") && !WorkOrderReferenceNumberTable.canBeOpen()) {
			ExceptionHandler.handleWithDialog(new Exception(""), res.getString("msgNoWORefereceSequenceDefined"));
			return false;
		}
		
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));		
		int nrPackages = packages.length;
		boolean found = false;
		String pack = null;
		int i = 0;
		boolean result = true;
		// Each entry of packages is tried in order until setMasterTableOrForm stops throwing
		// ClassNotFoundException; the order decides which package wins if two hold a class for the
		// same dialog name.
		while (!found && i < nrPackages) {			
			try {
				pack = packages[i];
				if(dialogOnly && !dialogName.equals("ContractPOImportDlg")){
					result = setMasterTableOrForm(menuItem,pack,dialogName,false,dialogOnly,readOnly,title,append,replace);
				}
				// show as grid unless the dialog is an exception that always opens as form
				else if(!gridOnly) {
					if(showAsGrid && !dialogName.equals("CustomerInventoryCount")&& 
							!dialogName.equals("ProductsInStock") && 
							!dialogName.equals("ERPLogMessages")  && 
							!dialogName.equals("BagTagStatusControl") &&
							!dialogName.equals("PickListStatusControl") && 
							!dialogName.equals("ContractPOImportDlg") &&
							!dialogName.equals("IssueItemsFromSDO") &&
							!dialogName.equals("PriceRatification")  && 
							!dialogName.equals("Machine") && 
							!dialogName.equals("CleanroomBatchPacking") && 
							!dialogName.equals("CheckInItemsFromPO") ) {
						result = setMasterTableOrForm(menuItem,pack,dialogName,true,false,readOnly,title,append,replace);
					}	
					else {
						result = setMasterTableOrForm(menuItem,pack,dialogName,false,false,readOnly,title,append,replace);
					}
				}
				else {//gridOnly
					// these dialogs open as form
					if(dialogName.equals("WorkOrderStatusControl")   || 
							dialogName.equals("PatientDaysPerMonth") || 
							dialogName.equals("Employee")            || 
							dialogName.equals("Flag")                || 
							dialogName.equals("SortBatchControl")    || 
							dialogName.equals("AutomaticFlag")       || 
							dialogName.equals("WorkOrderApproval")   || 
							dialogName.equals("TargetUsagePerBudgetUnit")   || 
							dialogName.equals("Client")             || 
							dialogName.equals("Locker") || 
							dialogName.equals("PickListStatusControl") || 
							dialogName.equals("RagReason") || 
							dialogName.equals("CustomerBudgetDefinition") || 
							dialogName.equals("SupplierProductRange") || 
							dialogName.equals("ReasonCode") 
					) {
						result = setMasterTableOrForm(menuItem,pack,dialogName,false,false,readOnly,title,append,replace);
					}
					// else show as table
					else {
						result = setMasterTableOrForm(menuItem,pack,dialogName,true,false,readOnly,title,append,replace);
					}	
				}
				ABSSettings.setCurrentOpenedForm(dialogName);
				ProxyAppServer r = ProxyAppServer.getInstance();
				r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), true, dialogName);
				found = true;
				validate();
			}
			catch (ClassNotFoundException cnfex) {
				// Grid-only and dialog-only items have no form fallback, so a missing class just
				// moves on to the next package.
				if (gridOnly || dialogOnly) {					
					i++;
					continue;
				}
				try {
					// For other items a missing grid class is retried once as a plain form in the
					// same package before the next package is tried.
					result = setMasterTableOrForm(menuItem,pack,dialogName,false,false,readOnly,title,append,replace);
					found = true;
					ABSSettings.setCurrentOpenedForm(dialogName);
					ProxyAppServer r = ProxyAppServer.getInstance();
					r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), true, dialogName);
					validate();
					if (dialogName.equals("DeliveryNote") || dialogName.equals("BulkDeliveryNote")) {
						repaint();
					}
					// found is already true, so continue ends the loop without advancing i.
					continue;
				}	
				catch (ClassNotFoundException cnfex2) {
					i++;
					continue;
				}
				catch (Exception ex2) {
					ex2.printStackTrace(); 
					ExceptionHandler.handleWithDialog(ex2, res.getString("msgForm_cannot_be_loaded"));
					// A load failure other than a missing class counts as found, which stops the
					// search and suppresses the "not yet implemented" message; the error dialog
					// has already been shown.
					found = true;
					continue;
				}		
			}
			catch (Exception ex) {
				ex.printStackTrace(); 
				ExceptionHandler.handleWithDialog(ex, res.getString("msgForm_cannot_be_loaded"));
				found = true;
			}
		}
	
		// Reached only when no package held a class for dialogName.
		if (!found) {
			JOptionPane.showMessageDialog(this,res.getString("msgForm")+ dialogName + res.getString("msgnot_yet_implemented_"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		}
		else {
			this.saveLastUsedDialog(menuItem);
		}
		markButtonSelected(true);
		setCursor(Cursor.getDefaultCursor());

		// currentForm is checked against the array bounds and for null because a failed or refused
		// open may leave no form in that slot.
		if (this.rightPanelForm != null && this.currentForm >= 0 && this.rightPanelForm.length > this.currentForm && this.rightPanelForm[this.currentForm] != null) {
			this.rightPanelForm[this.currentForm].setFocusFields();
		}
		return result;

	}

	public void markButtonSelected(boolean markSelected){
		for(int i=0;i<this.sideIconButtonList.size();i++){
			JABSSideIconButton sideIconButton = this.sideIconButtonList.get(i);
			// Only the button whose menu item matches the current tab stays highlighted; others
			// are unselected and redrawn with the search text so matches stay marked.
			if (this.currentForm >= 0 && markSelected && sideIconButton.getMenuItem().getID() == this.menuItems[this.currentForm].getID()) {
				sideIconButton.setText(sideIconButton.getBtnText(), true, true);
				sideIconButton.setSelected(true);
			} 
			else if (sideIconButton.isSelected()) {
				sideIconButton.setSelected(false);
				sideIconButton.setText(sideIconButton.getBtnText(), false, false, false, this.searchField.getText().toLowerCase());
			}
			// sideIconButtonList2 is indexed in step with sideIconButtonList, so both lists must
			// always hold the same number of buttons.
			JABSSideIconButton sideIconButton2 = sideIconButtonList2.get(i);
			if (this.currentForm >= 0 && markSelected && sideIconButton2.getMenuItem().getID() == this.menuItems[this.currentForm].getID()) {
				sideIconButton2.setText(sideIconButton2.getBtnText(), true, true);;
				sideIconButton2.setSelected(true);
			} 
			else if (sideIconButton2.isSelected()) {
				sideIconButton2.setSelected(false);
				sideIconButton2.setText(sideIconButton2.getBtnText(), false, false, false, this.searchField.getText().toLowerCase());
			}
		}
	}

	
	public static boolean isReplaceForm() {
		return isReplaceForm;
	}
	
	public static void setReplaceForm(boolean bReplace){
		isReplaceForm = bReplace;
	} 

	
}
