package obvatia.forms;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.forms.applicationaccess.ContactManagerForm;
import obvatia.forms.customer.DepartmentSwitchBoardForm;
import obvatia.forms.scan.TSAppServiceChargeRegistrationDialog;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSStatusBar;
import obvatia.swing.JABSMainTabbedPane;
import obvatia.swing.JABSSideBarWizard;
import obvatia.swing.JABSTextArea;
import obvatia.swing.PullDownMenuIC;
import obvatia.util.ABSFolders;
import obvatia.util.ABSProperties;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.PropertiesChecked;
import obvatia.util.ServerConfiguration;

import java.awt.AWTEvent;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MainFrame extends JFrame implements PullDownMenuIC, AWTEventListener
{
	private static boolean debugForComPorts;
	// panouri pricipale
	private JABSSideBarWizard sideBarWizard;
	private JPanel leftPanel;
	private JABSMainTabbedPane tabPane;
	public ABSStatusBar statusBarPanel;
	private CardLayout cardLayoutSideBar = new CardLayout();
	private int currentCardLayoutSideBar;
	private static int SIDEBAR_NORMAL = 0;
	private static int SIDEBAR_WIZARD = 1;
	private boolean exitWorkflowWizard;
	private MenuItem menuItems[];
	private int noOfForms=0;
	private JDialog dialog;
	private static PropertiesChecked prop;
	MenuItem currentMenuItem;
	private static String flagScreenPropFileName = "FlagPosition" + ".properties";
	private static String customPropFileName = "CustomSettings" + ".properties";
	private static ABSFolders folders = ABSFolders.getInstance();
	ContactManagerForm contactManagerForm;
	DashBoardForm dashBoardForm;
	ClientDashBoardForm clientDashBoard;
	DepartmentSwitchBoardForm departmentDashBoard;
	EWSForm extendedWearerSearchForm;
	private TSAppServiceChargeRegistrationDialog serviceChargesForm;
	
	
	private void readFlagPositionConfigFile()
	{
		try
		{
			ABSProperties propFlagScreen = new ABSProperties();
			String fileName = folders.getUserConfigFolder() + flagScreenPropFileName;

			int x = 0;
			int y = 0;
			int height = 0;
			int width = 0;
			int woWidth = 750;
			int woHeight = 550;
			
			try
			{
				propFlagScreen.load(fileName);
			}

			// file doesn't exists
			catch (FileNotFoundException fnf)
			{
				// A missing file is created empty and loaded again, so later reads see no keys and
				// every value falls back to its default.
				OutputStreamWriter fileOutput = new OutputStreamWriter(
						new FileOutputStream(fileName, false));
				fileOutput.close();
				propFlagScreen.load(fileName);
			}

			// Each value is parsed separately so that one bad entry resets only that value:
			// position and flag size fall back to 0, the WO screen to 750 by 550.
			try
			{
				String hlp = propFlagScreen.getProperty("FlagScreenPositionX");
				if (hlp != null)
					x = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				x = 0;
			}
			
			try
			{
				String hlp = propFlagScreen.getProperty("FlagScreenPositionY");
				if (hlp != null)
					y = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				y = 0;
			}
			
			try
			{
				String hlp = propFlagScreen.getProperty("FlagScreenHeight");
				if (hlp != null)
					height = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				height = 0;
			}
			
			try
			{
				String hlp = propFlagScreen.getProperty("FlagScreenWidth");
				if (hlp != null)
					width = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				width = 0;
			}

			try
			{
				String hlp = propFlagScreen.getProperty("WOScreenWidth");
				if (hlp != null)
					woWidth = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				woWidth = 750;
			}
			
			try
			{
				String hlp = propFlagScreen.getProperty("WOScreenHeight");
				if (hlp != null)
					woHeight = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				woHeight = 550;
			}
			
			// The settings are set only once all values are read; any other failure skips every
			// setter and goes to the handler.
			ABSSettings.setFlagScreenXCoordinate(x);
			ABSSettings.setFlagScreenYCoordinate(y);
			ABSSettings.setFlagScreenHeight(height);
			ABSSettings.setFlagScreenWidth(width);
			
			ABSSettings.setWoScreenHeight(woHeight);
			ABSSettings.setWoScreenWidth(woWidth);
			
		}
		catch(Exception e)
		{
		  ExceptionHandler.handle(e);
		}
	}
	
	private void readCustomRuntimePropertiesConfigFile()
	{
		try
		{
			ABSProperties propCustomProps = new ABSProperties();
			String fileName = folders.getUserConfigFolder() + customPropFileName;

			try
			{
				propCustomProps.load(fileName);
			}

			// file doesn't exists
			catch (FileNotFoundException fnf)
			{
				OutputStreamWriter fileOutput = new OutputStreamWriter(
						new FileOutputStream(fileName, false));
				fileOutput.close();
				propCustomProps.load(fileName);
			}

			String hlp = propCustomProps.getProperty("LastExportReportsPath");
			ABSSettings.setLastExportReportsPath(hlp);
			
		}
		catch(Exception e)
		{
		  ExceptionHandler.handle(e);
		}
	}
	
	public void updateCustomRuntimePropertiesConfigFile()
	{
		try
		{
			ABSProperties propCustomProps = new ABSProperties();
			String fileName = folders.getUserConfigFolder() + customPropFileName;

			try
			{
				propCustomProps.load(fileName);
			}

			// file doesn't exists
			catch (FileNotFoundException fnf)
			{
				OutputStreamWriter fileOutput = new OutputStreamWriter(
						new FileOutputStream(fileName, false));
				fileOutput.close();
				propCustomProps.load(fileName);
			}

			//export reports last path
			String hlp = ABSSettings.getLastExportReportsPath();
			// A null path is stored as an empty string, so the key is always present after the
			// first save.
			if (hlp == null)
				hlp = "";
			propCustomProps.setProperty("LastExportReportsPath", String.valueOf(hlp));

			
			// The file is loaded before being stored so that keys this method does not set are
			// kept.
			propCustomProps.store(fileName, null);
		}
		catch(Exception e)
		{
		  ExceptionHandler.handle(e);
		}
	}
	
	public static boolean isDebugForComPorts() {
		return debugForComPorts;
	}

	private int noOfExceptionWritten = 0;
	public void updateDebugComPortsFile(ArrayList operations) 
	{
		// Nothing is written when debugging is off or the list is null or empty, so no file is
		// created in those cases.
		if (!debugForComPorts || operations == null || operations.size() == 0)
			return;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try
		{
			File logFolder=new File(ABSFolders.getInstance().getUserLogFolder());
			String printFileName="DebugComPorts" + ".log";
			File file = new File(logFolder, printFileName);
			file.createNewFile();
			
			// Append only when the file already exists; createNewFile above makes that true unless
			// creation failed, so the log keeps growing across calls.
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw = new OutputStreamWriter(fos);
			
			StringBuilder builder = new StringBuilder();
			Iterator it = operations.iterator(); 
			Exception ex = null;
			StackTraceElement[] tr = null;
			StackTraceElement el = null;
			String hlp = "";
			while (it.hasNext()) {
				// Every element must be an Exception or this cast throws ClassCastException, which
				// the IOException handler does not catch.
				ex = (Exception)it.next();
				// The counter is a field, so numbering continues across calls for the life of the
				// frame and matches the entries already in the log.
				noOfExceptionWritten++;
				tr = ex.getStackTrace();
				// Left-padded to width 4, so entry 7 is written as "   7"; numbers above 9999
				// widen the column.
				hlp = ABSUtil.LeftPad("" + noOfExceptionWritten, 4);  
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{hlp, " " , ex.getMessage(), " \n "});
				for (int k = 0; k < tr.length; k++) {
					el = tr[k];
					// Only frames whose class name contains "obvatia" are written, which keeps
					// library and JDK frames out of the log. Each line carries the same four-wide
					// number as its exception.
					if (el != null && el.getClassName() != null && el.getClassName().indexOf("obvatia") >= 0) {
						ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{hlp, "      ", el.getClassName(), ".", el.getMethodName() , "(", String.valueOf(el.getLineNumber()), ") \n " });
					}
				}
			}
			osw.write(builder.toString());
			osw.flush();
		}
		catch (IOException ex)
		{
		  ExceptionHandler.handleWithLogOnly(ex, "");
		}
		finally
		{
			// Streams are closed quietly so a close failure cannot replace an earlier error;
			// closing the writer also closes the stream beneath it.
			try {
				if (osw != null) {
					osw.close();
				}
				
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public void actionDashBoard(){
		// Each action replaces currentMenuItem with an item whose dialog code names the form being
		// opened.
		currentMenuItem=new MenuItem();
		Dialogs dialog=new Dialogs();
		dialog.setCode("Dashboard");
		currentMenuItem.setDialogs(dialog);
			// A dashboard whose table is null is closed and rebuilt; otherwise the existing form
			// is refreshed and reused.
			if(dashBoardForm!=null){
				if(dashBoardForm.getDashboardTable()==null){
					dashBoardForm.actionClose();
					dashBoardForm=null;
				}
			}
		if(dashBoardForm==null){
			dashBoardForm=new DashBoardForm();
		}
		else dashBoardForm.refresh();
		dashBoardForm.setVisible(true);
	}

	public void actionExtendedWearerSearch(){
		currentMenuItem=new MenuItem();
		Dialogs dialog=new Dialogs();
		dialog.setCode("ExtendedWearerSearch");
		currentMenuItem.setDialogs(dialog);
		// Unlike the dashboard, this form is always closed and created anew, so the null check
		// below always passes.
		if(extendedWearerSearchForm!=null){
			extendedWearerSearchForm.actionCloseForm();
			extendedWearerSearchForm=null;
		}

		if(extendedWearerSearchForm==null){
			extendedWearerSearchForm=new EWSForm();
		}
		
		extendedWearerSearchForm.setVisible(true);	
	}
	
	public void actionClientDashBoard(){
		currentMenuItem=new MenuItem();
		Dialogs dialog=new Dialogs();
		dialog.setCode("ClientSwitchBoard");
		currentMenuItem.setDialogs(dialog);
		// Always rebuilt, so each opening starts with a fresh form.
		if(clientDashBoard!=null){
			clientDashBoard.actionCloseForm();
			clientDashBoard=null;
		}
		
		if(clientDashBoard==null)
		{
			clientDashBoard=new ClientDashBoardForm();
		}
		clientDashBoard.setVisible(true);
	}
	
	public void actionDepartmentDashBoard(){
		currentMenuItem=new MenuItem();
		Dialogs dialog=new Dialogs();
		dialog.setCode("DepartmentSwitchBoard");
		currentMenuItem.setDialogs(dialog);
		// Always rebuilt, so each opening starts with a fresh form.
		if(departmentDashBoard!=null){
			departmentDashBoard.actionCloseForm();
			departmentDashBoard=null;
		}
		
		if(departmentDashBoard==null)
		{
			departmentDashBoard=new DepartmentSwitchBoardForm();
		}
		departmentDashBoard.setVisible(true);
	}

	
	/**
	 * Returneaza numarul de taburi deschise.
	 */
	public byte getOpenedTabNumber()
	{
		// The cast to byte wraps above 127 tabs, so counts past that come back negative.
		return (byte) tabPane.getTabCount();
	}

	/**
	 * Returneaza numarul tab-ului selectat.
	 */
	public byte getSelectedTabNumber()
	{
		// No selection gives -1; indexes above 127 wrap when cast to byte.
		return (byte) tabPane.getSelectedIndex();
	}

	public void increaseNoOfForms(){
		noOfForms++;
	}
	public void decreaseNoOfForms(){
		noOfForms--;
	}
	public int getNoOfForms() {
		return noOfForms;
	}
	public void setNoOfForms(int noOfForms) {
		this.noOfForms = noOfForms;
	}
	
	public JABSMainTabbedPane getTabPanes() {
		return tabPane;
	}
	
	protected static ArrayList<ServerConfiguration> getAvailableServers() {
		return getAvailableServers(prop);
	}
	
	public static ArrayList<ServerConfiguration> getAvailableServers(PropertiesChecked prop) {
		// Both keys are read through the checked properties; the parsing of servers and ports is
		// left to ABSUtil.
		String nsServer = prop.getProperty("NSServer", true);
		String nsPort = prop.getProperty("NSPort", true);
		
		return ABSUtil.parseAvailableServers(nsServer, nsPort);
	}

	/**
	 * Closes each external form that has been opened; references are not cleared, and the result
	 * is always true.
	 */
	public boolean closeExternalDialogs() {
		if(dashBoardForm!=null)
				dashBoardForm.actionClose();
		if(contactManagerForm!=null)
				contactManagerForm.actionClose();
		
		if(clientDashBoard!=null)
				clientDashBoard.actionCloseForm();
		
		if(departmentDashBoard!=null)
				departmentDashBoard.actionCloseForm();
		
		if(extendedWearerSearchForm!=null)
				extendedWearerSearchForm.actionCloseForm();
		
		if(serviceChargesForm!=null)
			serviceChargesForm.dispose();
		
		return true;
	}
	

	
	public class JABSMessageAtLogin extends ABSSelectionDialog
	{
		private JABSTextArea txtMessage;
		private String message=null;
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("MainFrame_Res");
		
		public JABSMessageAtLogin(Frame frame, String message)
		{
			super(frame);
			// The message dialog offers only OK, and it is modal, so the caller waits until it is
			// closed.
			btnCancel.setVisible(false);
			titleFaddingLabel.setVisible(false);
			this.setModal(true);
			this.setTitle(res.getString("msgLogin_message"));
			this.message=message;
		}

		public void openDialog()
		{
			// Centred relative to itself rather than to the owner frame.
			this.setLocationRelativeTo(this);
			this.txtMessage.setText(message);
			this.setVisible(true);
		}
		
		
		public boolean actionOk()
		{
			dispose();
			return true;
		}
		
		public void initializeMainPanel() throws Exception 
		{
			txtMessage=new JABSTextArea();
			// Text is limited to 1000 characters and the area is disabled, so the message is
			// read-only.
			txtMessage.setNoOfChars(1000);
			txtMessage.setEnabled(false);
			mainPanel = new ABSGridBagPanel();
			JScrollPane scrollPaneMessage = new JScrollPane(txtMessage);
			scrollPaneMessage.setPreferredSize(new Dimension(500, 120));
			mainPanel.addFilledComponent(scrollPaneMessage, 1, 1, 3, 6, 1);
			
		}
	}
	

	public void actionRefreshUserText(String fullName) {
		statusBarPanel.refreshUserText(fullName);
	}

	private final class ModificationInProgressException extends RuntimeException {
		public ModificationInProgressException() {
			super("There is a modification in progress");
		}
	}

	public void showSideBarWizard(boolean workflow) {
		if (workflow) {	
			cardLayoutSideBar.show(leftPanel, "wizardSideBar");
			currentCardLayoutSideBar = SIDEBAR_WIZARD;
		} else {
			cardLayoutSideBar.show(leftPanel, "normalSideBar");
			currentCardLayoutSideBar = SIDEBAR_NORMAL;
		}
	}
	
	//Executa Actiunea Navigare Urmatorul Pas din SidebarWizard
	public void actionNextStepWizardWorkflow() {
		sideBarWizard.getBtnNavigation().actionNext(null);
	}
	
	public boolean existsOpenedWizardTab() {
		// True when any open menu item is for a wizard; a null or empty array gives false.
		if (menuItems != null && menuItems.length > 0) {
			for (MenuItem menuItem : menuItems) {
				if (menuItem != null && menuItem.isForWizard()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isWizardCurrent() {
		// Only showSideBarWizard changes the current card, so this reflects the last card shown.
		return currentCardLayoutSideBar == SIDEBAR_WIZARD;
	}	
	
	public void setExitWorkflowWizard(boolean exitWorkflowWizard) {
		this.exitWorkflowWizard = exitWorkflowWizard;
	}
	
	public void setSideBarWizardCurrentWorkflow(Workflow workflow) {
		sideBarWizard.setCurrentWorkflow(workflow);
	}
	
	public JDialog getDialog() {
		return dialog;
	}

	public String getMouseEventAsString(AWTEvent e) {
		switch (e.getID()) {
		case MouseEvent.MOUSE_CLICKED:
			return "[CLICK] ";
		default:
			return "";
		}
	}		
}
