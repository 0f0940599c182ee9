package obvatia.forms.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Country;
import obvatia.forms.MainFrame;
import obvatia.forms.delivery.MaintainDeliveryNotesForm;
import obvatia.forms.delivery.RouteControlContainersPickedUpDialog;
import obvatia.forms.pwb.MaintainClientDeliveryNoteForm;
import obvatia.models.billing.RouteStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.BooleanColorRenderer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.AmountCellRenderer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RouteStatusControlTable extends JABSTablePanel implements ABSProcessListener,ListSelectionListener{
  
  private transient ABSResourceBundle res;

  JABSButton btnMarkAll;
  JABSButton btnUnMarkAll;
  JABSButton btnStops;
  JABSButton btnRouteCollectionAssign;

  private JFrame packingAndDeliveryNotesFrame;
  private JFrame clientDeliveryNotesFrame;
  private MaintainDeliveryNotesForm maintainDeliveryNotesForm;
  private MaintainClientDeliveryNoteForm maintainClientDeliveryNotesForm;
  boolean refreshAll = false;

  MyABSButton btnViewPackingAndDeliveryNotes;
  MyABSButton btnViewClientDeliveryNotes;

  private boolean hasBagTags;
  private boolean hasCGPWORKSPOTS;
  private boolean hasPWBBASIS;
  private boolean ssPWBSCANBYROUTE;
  private RouteCollectionAssign routeCollectionAssign;
  private RouteControlContainersPickedUpDialog routeControlContainersPickedUpDialog;
  private boolean hasModuleAMMCUSTOM;

  public class RouteStopsDialog extends JDataEntryDialog{

    public RouteStopsDialog(int accessLevel, IABSTableModel myModel) throws Exception{
      super(accessLevel, myModel, false);
      setTitleForm(RouteStatusControlTable.this.res.getString("titleMaintainStops"));
      setSize(new Dimension(700,580));
      centerDialog();
      setVisible(true);
    }

    protected JABSPresentationObject createPresentationObject(){
      return new JRouteStops();
    }
  }

  public class RouteStatusControlDialog extends JDataEntryDialog{

    public RouteStatusControlDialog(int accessLevel, IABSTableModel myModel) throws Exception{
      super(accessLevel, myModel, true);
      setTitleForm(RouteStatusControlTable.this.res.getString("msgRoute_one_time_not"));
    }

    protected JABSPresentationObject createPresentationObject(){
      return new JRouteStatusControl();
    }
  }

  private void actionContainersPickedUp(){
    // Only one containers picked up dialog exists; the previous one is disposed before a new one
    // is created.
    if(routeControlContainersPickedUpDialog != null){
      routeControlContainersPickedUpDialog.dispose();
      routeControlContainersPickedUpDialog = null;
    }
    // The selected view row is converted to a model row, because sorting can change the order of
    // the view.
    int row = table.convertViewRowToModelRow(table.getSelectedRow());
    RouteControl rc = (RouteControl)tableModel.getObjectAt(row);
    routeControlContainersPickedUpDialog = new RouteControlContainersPickedUpDialog(rc);
    routeControlContainersPickedUpDialog.setVisible(true);
  }

  protected DataEntryFormIC createDataEntryDialog() throws Exception{
    return null;
  }

  protected void openDialog(int mode) throws Exception{
    // Any previous dialog is destroyed first, so only one data entry dialog is open at a time.
    if(dataEntryDialog != null){
      dataEntryDialog.actionDestroy();
      dataEntryDialog = null;
    }
    // Mode 1 opens the available routes dialog and mode 2 opens the status control dialog. With
    // any other mode, dataEntryDialog is still null when the superclass opens it.
    if(mode == 1)
      dataEntryDialog = new AvailableRoutesStatusControl(getAccessLevel(),this);
    if(mode == 2)
      dataEntryDialog = new RouteStatusControlDialog(getAccessLevel(),tableModel);
    super.openDialog(mode);
  }

  protected boolean actionsBeforeDelete(Object obj) throws Exception{
    // The checks run in order, and the first failure stops the delete. Any exception is only
    // logged and also blocks the delete, so a failed server call never lets it through.
    try{
      RouteControl rc = (RouteControl) obj;
      if (!isEligibleToDeleteRouteControl(rc))
        return false;
      // Route controls that already have straight even returns cannot be deleted.
      boolean bExists=ProxyAppServer.getInstance().getDeliveryMgr().existsStraightEvenReturnsForRouteControl(rc.getID());
      if(bExists){
        JOptionPane.showMessageDialog(this, res.getString("msgCanNotDelete"),res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
        return false;
      }
      // Moved stops also block deletion. The warning names the route number.
      bExists=ProxyAppServer.getInstance().getDeliveryMgr().existsMovedStopsForRouteControl(rc.getID());
      if(bExists){
        JOptionPane.showMessageDialog(this, res.getString("msgCannotDeleteExistsMovedStops")+ rc.getDTORoute().getRouteNumber() + " " +res.getString("msgCannotDeleteExistsMovedStops2"),
                            res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
        return false;
      }
      return true;
    }catch(Exception ex){
      ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
      return false;
    }
  }

  public void deleteRecord(long id) throws Exception{
    ProxyAppServer.getInstance().getBillingMgr().deleteRouteControl(id);
  }

  protected IABSTableModel initTableModel(){
    return new RouteStatusControlTableModel();
  }

  protected TableColumnModel initTableColumnModel(){

    // The module lookup must run before the column model is built, because it decides which
    // columns are added.
    try{
      hasBagTags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BAGTAGS");
    }catch(Exception e){
      ExceptionHandler.handle(e);
    }

    TableColumnModel tcm = new DefaultTableColumnModel();
    tcm.addColumn(new TableColumn(0, 80));
    tcm.addColumn(new TableColumn(1, 80));
    tcm.addColumn(new TableColumn(2, 80));
    tcm.addColumn(new TableColumn(3, 80));
    // plants using bag tags do not show columns 4 and 7
    if(!hasBagTags){
      tcm.addColumn(new TableColumn(4, 80)); // Column Index - 4
    }
    tcm.addColumn(new TableColumn(5, 80)); // Column Index - 5
    tcm.addColumn(new TableColumn(6, 80)); // Column Index - 6
    if(!hasBagTags){
      tcm.addColumn(new TableColumn(7, 80)); // Column Index - 7
    }
    tcm.addColumn(new TableColumn(8, 80)); // Column Index - 8
    tcm.addColumn(new TableColumn(9, 80)); // Column Index - 9
    tcm.addColumn(new TableColumn(10, 80)); // Column Index - 10
    tcm.addColumn(new TableColumn(11, 80)); // Column Index - 11
    tcm.addColumn(new TableColumn(12, 80)); // Column Index - 12
    tcm.addColumn(new TableColumn(13, 80)); // Column Index - 13
    return tcm;
  }

  public Collection getCollection(SelectionCriteria sc) throws Exception{

    // A null criteria becomes an empty one. The current plant condition is always added, so only
    // this plant's route controls are loaded.
    if (sc==null) sc= new SelectionCriteria();
    sc.addCondition("plant", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()), 9);

    ArrayList al = ProxyAppServer.getInstance().getBillingMgr().getDetailsAllRouteControls(sc);
    return al;
  }

  /**
   * Selects every row from the first to the last.
   */
  public void actionMarkAll(){
    table.setRowSelectionInterval(0,tableModel.getRowCount()-1);
    refreshButtons();
  }

  /**
   * This leaves the first row selected and does not clear the selection.
   */
  public void actionUnMarkAll(){
    table.setRowSelectionInterval(0,0);
    refreshButtons();
  }

  protected ArrayList getButtonsToolBarSpecial(){
    ArrayList listToolBar = new ArrayList();

    // The resource bundle is loaded here. The inner dialogs and the action methods read res, so
    // they depend on this having run first.
    res = ABSResourceBundle.getBundle("RouteStatusControl_Res");

   //--- SelectAll Button ---//
    btnMarkAll = new JABSButton(true);
    btnMarkAll.setText(res.getString("btnMarkAll_Text"));
    btnMarkAll.setToolTipText(res.getString("btnMarkAll_ToolTipText"));
    btnMarkAll.setTABTraverseable(false);
    btnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/selectall.gif"));

    final AbstractAction markAllAction = new AbstractAction("markall"){
      public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionMarkAll();}
    };

    // The shortcut is registered for the whole focused window and fires when the key is released,
    // not when it is pressed.
    btnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_A,InputEvent.CTRL_MASK, true), markAllAction.getValue(Action.NAME));
    btnMarkAll.getActionMap().put(markAllAction.getValue(Action.NAME), markAllAction);

    btnMarkAll.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionMarkAll();}});
    listToolBar.add(btnMarkAll);

    //--- UnSelectAll Button ---//
    btnUnMarkAll = new JABSButton(true);
    btnUnMarkAll.setText(res.getString("btnUnMarkAll_Text"));
    btnUnMarkAll.setToolTipText(res.getString("btnUnMarkAll_ToolTipText"));
    btnUnMarkAll.setTABTraverseable(false);
    btnUnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deselectall.gif"));

    final AbstractAction unmarkAllAction = new AbstractAction("unmarkall"){
      public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionUnMarkAll();}
    };

    btnUnMarkAll.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_U,InputEvent.CTRL_MASK, true), unmarkAllAction.getValue(Action.NAME));
    btnUnMarkAll.getActionMap().put(unmarkAllAction.getValue(Action.NAME), unmarkAllAction);

    btnUnMarkAll.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionUnMarkAll();}});
    listToolBar.add(btnUnMarkAll);

    //--- Stops Button ---//
    btnStops = new JABSButton(true);
    btnStops.setText(res.getString("btnStops_Text"));
    btnStops.setToolTipText(res.getString("btnStops_ToolTipText"));
    btnStops.setTABTraverseable(false);
    btnStops.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/details.gif"));

    final AbstractAction stopsAction = new AbstractAction("stops"){
      public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionStops();}
    };

    // F3 opens the stops, with no modifier key, when the key is released.
    btnStops.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3,0, true), stopsAction.getValue(Action.NAME));
    btnStops.getActionMap().put(stopsAction.getValue(Action.NAME), stopsAction);

    btnStops.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionStops();}});
    listToolBar.add(btnStops);
    
    try {
		// If the module check fails, the collection assign button is not added.
		hasCGPWORKSPOTS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CGPWORKSPOTS");
	} catch (Exception e) {
		hasCGPWORKSPOTS = false;
		ExceptionHandler.handle(e);
	}
    if (hasCGPWORKSPOTS){
    	btnRouteCollectionAssign = new JABSButton(true);
    	btnRouteCollectionAssign.setText(res.getString("btnRouteCollectionAssign"));
    	btnRouteCollectionAssign.setTABTraverseable(false);
    	btnRouteCollectionAssign.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mobiledevice4.gif"));
    	btnRouteCollectionAssign.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){RouteStatusControlTable.this.actionCollectionAssign();}
    	});
		listToolBar.add(btnRouteCollectionAssign);
    }

    return listToolBar;
  }

  protected void configureTable(){

    // Sorting is on column 0, then column 2. The table is sorted once here, after both criteria
    // are added.
    table.addSortCriteria(0, false, false);
    table.addSortCriteria(2, true, true);
    table.sort();

    int decimals = 2;
    try{
      Country country = ABSSettings.getCurrentBusinessUnit().getPlant().getCountry();
      // The plant's country is reloaded from the server so its default currency is available here.
      country = (Country)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(country.getID(),Country.class);
      decimals=country.getDefaultCurrency().getInvoiceAmountDecimals();
    }catch(Exception e){}

    AmountCellRenderer renderer = new AmountCellRenderer();
    renderer.setFractionDigits(decimals);
    // Columns 16 to 29 (14 columns) show amounts with the invoice decimals of the plant's default
    // currency.
    for (int i = 16; i < 30; i++){
      table.setCellRenderer(i,renderer);
    }

    table.setCellRenderer(4, new MyColorCellRenderer());
    table.setCellRenderer(6, new MyColorCellRenderer());
    table.setCellRenderer(7, new MyColorCellRenderer());
    table.setCellRenderer(8, new MyColorCellRenderer());
    table.setCellRenderer(36, new MyColorCellRenderer());
    table.setCellRenderer(37, new MyColorCellRenderer());
    table.setCellRenderer(67, new MyColorCellRenderer());
    table.setCellRenderer(68, new MyColorCellRenderer());

    // Columns 34 and 35 use a separate amount renderer built with 1.
    AmountCellRenderer rendererfordecimal = new AmountCellRenderer(1);
    table.setCellRenderer(34, rendererfordecimal);
    table.setCellRenderer(35, rendererfordecimal);

    // An index of 0 or less means the model has no sorting status column, so no renderer is set
    // for it.
    if (((RouteStatusControlTableModel)tableModel).getIndexOfSortingStatus() > 0)
      table.setCellRenderer(((RouteStatusControlTableModel)tableModel).getIndexOfSortingStatus(), new MyColorCellRenderer()); //sorting status.

    table.setCellRenderer(81, new BooleanColorRenderer());
  }

  public void processFinished(){
  	refreshAll();
  }

  public void processStarted(){
  }

  public void tableChanged(TableModelEvent e){
    super.tableChanged(e);
    refreshButtons();
    // The special popup buttons are enabled only for access level 0 or when the AMMCUSTOM module
    // flag is set.
    enableSpecialPopUpButtons(getAccessLevel()==0 || hasModuleAMMCUSTOM);
  }

  protected void openDialogStops(int mode) throws Exception{
    if (dataEntryDialog!=null){
      dataEntryDialog.actionDestroy();
      dataEntryDialog=null;
    }
    dataEntryDialog = new RouteStopsDialog(getAccessLevel(),tableModel);
    super.openDialog(mode);
  }

  public void actionStops(){
    try{
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Access level 0 opens the stops dialog in mode 2, and every other level opens it in mode 3.
      int mode = (getAccessLevel()==0 ? 2: 3);

      int row = table.getSelectedRow();
      if (row >=0 && tableModel.getRowCount()>0){
        ArrayList listRC = getSelectedRows();
        if (listRC!=null && listRC.size()>0){
          RouteControl rc = (RouteControl)listRC.get(0);
          // Only the first selected route control is checked. If its optimizing status is 1, the
          // user must answer yes (0) before the stops can be opened.
          if (rc.getOptimizingStatus()==1){
            if (0!=JOptionPane.showConfirmDialog(this,  res.getString("lblValidStatusOpt"),res.getString("Question"), JOptionPane.YES_NO_OPTION)){
              return;
            }
          }
        }
        openDialogStops(mode);
      }else{
        JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_row"),res.getString("msgWarning"),JOptionPane.WARNING_MESSAGE);
      }

    }catch(Exception ex){
      ExceptionHandler.handleWithDialog(ex, ex.toString(),getParentFrame());
    }finally{
      // The wait cursor is reset in finally, so it is restored on a cancel, a warning or an
      // exception.
      setCursor(Cursor.getDefaultCursor());
    }
  }
  
  public void actionCollectionAssign(){
  	if(dataEntryDialog != null){
      dataEntryDialog.actionDestroy();
      dataEntryDialog = null;
    }
  	// The selected view rows are converted to model rows before the route control IDs are read, so
  	// the IDs match the rows on screen.
  	int[] selectedRows = table.getSelectedRows();
  	ArrayList routeControls = new ArrayList();
  	for (int i = 0; i < selectedRows.length; i++){
  		routeControls.add(Long.valueOf(((RouteControl)tableModel.getObjectAt(table.convertViewRowToModelRow(selectedRows[i]))).getID()));
  	}
    routeCollectionAssign = new RouteCollectionAssign(getParentFrame(), res.getString("titleRouteCollectionAssign"), true, routeControls);
    routeCollectionAssign.setVisible(true);
    // The list is reloaded after the assign dialog has been shown.
    refreshAll();
  }
  
  protected void linkStraigthEvenReturnRecords(ArrayList all){
  	try{
  		ProxyAppServer.getInstance().getDeliveryMgr().updateStraightEvenReturnRecordsForAllRoutes(all);
  	}catch(Exception e){
  		ExceptionHandler.handle(e, "");
  	}
  }
  
  protected void createSoilTickets(RouteControl rc){
	  // Soil tickets are created only for routes set to print them. The work runs on a separate
	  // thread so the user interface is not blocked.
	  if (!rc.getRoute().isPrintSoilTicket()){
		  return;
	  }
	  try{
		  ArrayList routeControlsWithPrintSoil = new ArrayList();
		  routeControlsWithPrintSoil.add(rc);
		  new CreateSoilTicketThread(routeControlsWithPrintSoil).start();
	  }catch(Exception e){
		  ExceptionHandler.handle(e);
	  }
  }

  public void actionViewPackingAndDeliveryNotes(){
    // Any earlier notes frame and form are released before a new frame is built.
    if(packingAndDeliveryNotesFrame != null){
     packingAndDeliveryNotesFrame.dispose(); 
    }
    if(maintainDeliveryNotesForm != null){
      maintainDeliveryNotesForm.actionDestroy(); 
    }
    packingAndDeliveryNotesFrame = new JFrame(res.getString("titleMaintainPackingAndDelivery"))
    {
      protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // When the window closes, the toolbar buttons that were disabled while the frame was open
        // are enabled again, and the list is reloaded.
        if(e.getID() == WindowEvent.WINDOW_CLOSING) 
        {        
          setVisible(false);
          btnViewPackingAndDeliveryNotes.setEnabled(true);
          toolBar.setEnableAllButtons(true);
          btnChooseSelection.setEnabled(true);
          dispose();
          refreshAll();
        }
      }
    };
    // The toolbar stays disabled while the notes frame is open.
    btnViewPackingAndDeliveryNotes.setEnabled(false);
    toolBar.setEnableAllButtons(false);
    packingAndDeliveryNotesFrame.setIconImage(MainFrame.getInstance().getIconImage());
    JPanel contentPane = (JPanel)packingAndDeliveryNotesFrame.getContentPane();
    contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
    contentPane.setLayout(new BorderLayout());

    // populateOnOpen returns false, so the grids stay empty until the route is set. They are
    // filled explicitly after pack().
    maintainDeliveryNotesForm = new MaintainDeliveryNotesForm(getAccessLevel(),packingAndDeliveryNotesFrame) {
      protected boolean populateOnOpen() {
        return false;
      }
    };
    dialogOpened();
    contentPane.add(maintainDeliveryNotesForm);
    // Only the first selected route is passed to the form.
    maintainDeliveryNotesForm.setRoute((RouteControl)getSelectedRoutes().get(0));
    maintainDeliveryNotesForm.setAccessLevel(getAccessLevel());
    packingAndDeliveryNotesFrame.pack();
    maintainDeliveryNotesForm.populateGrids();
    packingAndDeliveryNotesFrame.setVisible(true);
  }
  
  public void actionViewClientDeliveryNotes(){
  	// This does nothing unless the PWBBASIS flag is set.
  	if (!hasPWBBASIS){return;}
  	if(clientDeliveryNotesFrame != null){
  		clientDeliveryNotesFrame.dispose(); 
  	}
  	if(maintainClientDeliveryNotesForm != null){
  		maintainClientDeliveryNotesForm.actionDestroy(); 
  	}
  	clientDeliveryNotesFrame = new JFrame(res.getString("titleClientDeliveryNotes"))
  	{
  		protected void processWindowEvent(WindowEvent e) {
  			super.processWindowEvent(e);
  			if(e.getID() == WindowEvent.WINDOW_CLOSING) 
  			{        
  				setVisible(false);
  				// On close, the button's enabled state is set from ssPWBSCANBYROUTE instead of
  				// always being enabled.
  				btnViewClientDeliveryNotes.setEnabled(ssPWBSCANBYROUTE);
  				toolBar.setEnableAllButtons(true);
  				btnChooseSelection.setEnabled(true);
  				dispose();
  				refreshAll();
  			}
  		}
  	};
  	btnViewClientDeliveryNotes.setEnabled(false);
  	toolBar.setEnableAllButtons(false);
  	clientDeliveryNotesFrame.setIconImage(MainFrame.getInstance().getIconImage());
  	JPanel contentPane = (JPanel)clientDeliveryNotesFrame.getContentPane();
  	contentPane.setBorder(BorderFactory.createEmptyBorder(0,2,2,2));
  	contentPane.setLayout(new BorderLayout());

  	maintainClientDeliveryNotesForm = new MaintainClientDeliveryNoteForm(getAccessLevel(),clientDeliveryNotesFrame) {
  		protected boolean populateOnOpen() {
  			return false;
  		}
  	};
  	dialogOpened();
  	contentPane.add(maintainClientDeliveryNotesForm);
  	maintainClientDeliveryNotesForm.setAccessLevel(getAccessLevel());
  	// Only the first selected route control is shown. Unlike the packing notes form, no explicit
  	// populate call follows.
  	maintainClientDeliveryNotesForm.setRouteControl((RouteControl)getSelectedRoutes().get(0));
  	clientDeliveryNotesFrame.pack();
	clientDeliveryNotesFrame.setVisible(true);
  }
}
