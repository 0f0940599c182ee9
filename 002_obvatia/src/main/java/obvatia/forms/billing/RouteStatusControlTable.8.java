package obvatia.forms.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.models.billing.RouteStatusControlTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import java.awt.Color;
import java.awt.Component;
import java.rmi.RemoteException;
import java.util.ArrayList;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

public class RouteStatusControlTable extends JABSTablePanel implements
    ABSProcessListener, ListSelectionListener {
  private transient ABSResourceBundle res;
  private JGenerationProgress progressDlg;
  boolean refreshAll=false;
  boolean moduleSORTINGSYSTEM_Routebased;
  private boolean hasCGPWORKSPOTS;

  /**
   * The constructor runs on the calling thread and opens the progress dialog before start() is
   * called. Each new instance replaces the shared progressDlg field.
   */
  private class CreateSoilTicketThread extends Thread implements ABSProcessListener {
    ArrayList routeControls;
      CreateSoilTicketThread(ArrayList routeControls)throws RemoteException {
        // As a daemon thread it does not keep the JVM alive if the application exits while the
        // server call is still running.
        setDaemon(true);
        this.routeControls = routeControls;
        progressDlg = new JGenerationProgress(res.getString("titleCreateSoilCount"),
                                                        false, true,true);
        
        progressDlg.setSize(600, 300);
        progressDlg.setVisible(true);
        progressDlg.addABSProcessListener(this);
        // The callback object is keyed by this thread's hash code so that server progress messages
        // reach this dialog.
        CallbackObject callbackObj = new CallbackObject("" + hashCode());

        progressDlg.setCallbackObject(callbackObj);
        // The callback thread feeds server progress into the dialog. It is started here so updates
        // can arrive as soon as run() calls the server.
        CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
        callbackThread.start();
      }

      public void processStarted() {

      }

      public void run() {
        try {
          ProxyAppServer.getInstance().getBillingMgr().createSoilTickets(progressDlg.getCallbackObject(), routeControls, 
                                                                      ABSSettings.getCurrentOpenedForm());
          
        } catch (Exception ex) {
          // On failure the dialog is disposed here, and the error is reported with the soil ticket
          // creation message.
          progressDlg.dispose();
          ExceptionHandler.handle(ex, res.getString("msgCannotCreateSoilTicket"));
        }
      }

      /**
       * Called when the dialog reports completion. The table is refreshed first, then tickets are
       * printed for the same route controls passed in.
       */
      public void processFinished() {
       refreshAll();
       GenerateRCInvoicesForm.doPrintSoilTickets(getParentFrame(), routeControls, true);
      }
     }

    /**
     * This thread completes soil tickets for the given route controls and refreshes the table when
     * the process finishes.
     */
    private class SoilThread extends Thread implements ABSProcessListener {
    ArrayList routes=new ArrayList();
      SoilThread(ArrayList rcs)throws RemoteException {
        setDaemon(true);

        // The list is copied, so later changes to the caller's list do not affect this run.
        routes.addAll(rcs);


        progressDlg = new JGenerationProgress(res.getString("msgComplete_Soil_Count"),
                                                        false, true,true);

        progressDlg.setSize(600, 300);
        progressDlg.setVisible(true);
        progressDlg.addABSProcessListener(this);
        CallbackObject callbackObj = new CallbackObject("" + hashCode());

        progressDlg.setCallbackObject(callbackObj);
        CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
        callbackThread.start();
      }

      public void processStarted() {

      }

      public void run() {
        try {
          // An empty list makes no server call, and in that case nothing shown here disposes the
          // dialog.
          if (routes!=null && routes.size()>0)
          ProxyAppServer.getInstance().getBillingMgr().completeSoilTicket(progressDlg.getCallbackObject(), routes,
                                                                      ABSSettings.getCurrentOpenedForm());

        } catch (Exception ex) {
          progressDlg.dispose();
          ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_complete_soil"));
        }
      }

      public void processFinished() {
       refreshAll();
      }
     }
     
		 private class MyColorCellRenderer extends DefaultTableCellRenderer {
        private ABSResourceBundle res=ABSResourceBundle.getBundle("RouteStatusControl_Res");
       public MyColorCellRenderer() {
         super();
        
       }
		 
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, 
																				  int row, int col) {
			Color color = getForeground();
      
      
      // Null cells and tables that are not a JABSTable skip the status colouring and keep the
      // default rendering.
      if(value!=null && table instanceof JABSTable){
        int column = ((JABSTable)table).convertColumnIndexToModel(col);
        
        // The view row is converted to the model row so that a sorted or filtered table still
        // picks the RouteControl shown in that row.
        int _row = ((JABSTable)table).convertViewRowToModelRow(row);
        RouteControl routeControl = (RouteControl)((ABSPOTableModel)getTableModel()).getObjectAt(_row);
        int _value;
        // columns 67, 68 and 37 take their status from the route control, the others from the cell value
        if(column!=67 && column!=68 && column!=37)
          _value=((Integer)value).intValue();
        else if(column==67)
          _value=routeControl.getScrutinyStatus();
        else
          _value=routeControl.getPackingNoteGeneration();
        // Each status code sets both the colour and the displayed text. Codes that are not listed
        // keep the starting colour and the raw value.
        switch(column){
          case 4 :
           if(_value==1) { 
             color=ABSStyleProperties.NEW_RED_COLOR; //not print
             value=res.getString("lblNo_Put_Up_Printed");
           }
           if(_value==2) {
             color=new Color(255,0,255); 
             value=res.getString("lblPut_Up_Printed");
           }
           if(_value==3) {
             color=Color.blue; //print 
             value=res.getString("lblIn_Progress");
           }
           if(_value==4){
             color=ABSStyleProperties.NEW_GREEN_COLOR.darker();//completed 
             value=res.getString("lblCompleted");
           } 
          break;
        case 36:
        if (_value==0)
            { 
            color=ABSStyleProperties.NEW_RED_COLOR; //not started
           value=res.getString("lblNot_Started");
            }
if (_value==1)
            { 
            color=Color.blue; //in-progress
           value=res.getString("lblIn_Progress");
            }
  if (_value==2)
            { 
           color=ABSStyleProperties.NEW_GREEN_COLOR.darker();//completed
          value=res.getString("lblCompleted");
            }
          break;

        // This column is matched on its localized label text, so the cell value must equal one of
        // these resource strings for any colour to apply.
        case 37 :
          if(value.equals(res.getString("lblNot_Exported")))
           color=ABSStyleProperties.NEW_RED_COLOR; //not exported
            else
           if(value.equals(res.getString("lblExported")))
            color=Color.blue; //exported
             else
           if(value.equals(res.getString("lblImported")))
            color=ABSStyleProperties.NEW_GREEN_COLOR.darker();//completed
              else
           if(value.equals(res.getString("lblNot_Ready_For_Transfer")))
            color=ABSStyleProperties.NEW_RED_COLOR; //not ready for transfer
             else
           if(value.equals(res.getString("lblTransferred_To_PDA")))
            color=Color.blue; //transferred to pda
            else
           if(value.equals(res.getString("lblCompleted")))
            color=ABSStyleProperties.NEW_GREEN_COLOR.darker(); //completed
            else
           if(value.equals(res.getString("lblReady_For_Transfer")))
            color=new Color(255,0,255); 

          break;

          // Only this column sets a background. Codes 20 and 30 highlight the whole cell, and
          // other codes use white.
          case 67 :
            Color backgroundCol=Color.white;
            if(_value==10) color=ABSStyleProperties.NEW_RED_COLOR;
            if(_value==20){
                   color=Color.white;
                   backgroundCol=ABSStyleProperties.NEW_RED_COLOR;
             }
            if(_value==30) {
              color=Color.black;
              backgroundCol=ABSStyleProperties.NEW_GREEN_COLOR;
            }

            setBackground(backgroundCol);
          break;
          case 68 :
           if(_value==0) color=ABSStyleProperties.NEW_RED_COLOR; //not started
           if(_value==1) color=Color.blue; //in-progress
           if(_value==2) color=ABSStyleProperties.NEW_GREEN_COLOR.darker();//completed
          break;
          
          default:
          if(_value==1){ 
            color=ABSStyleProperties.NEW_RED_COLOR;
            value=res.getString("lblNot_Started");
          }
          if(_value==2) {
            color=Color.blue;
            value=res.getString("lblIn_Progress");
          }
          if(_value==3) {
            color=ABSStyleProperties.NEW_GREEN_COLOR.darker();
            value=res.getString("lblCompleted");
          }
          if(_value==4){
            color=Color.green.darker();
            value=res.getString("lblSettlementDone");
         }

          }
        // This check runs after the switch, so for the sorting status column its colour and label
        // replace whatever the switch chose.
        if(moduleSORTINGSYSTEM_Routebased && column ==((RouteStatusControlTableModel)tableModel).getIndexOfSortingStatus()){
          
          if (_value==0)
            { 
            color=ABSStyleProperties.NEW_RED_COLOR; //not ready for transfer
           value=res.getString("lblNot_Ready_For_Transfer");
            }if (_value==1)
            { 
           color=new Color(255,0,255); //ready for transfer 
          value=res.getString("lblReady_For_Transfer");
            }
  if (_value==2)
            {                    
           color=Color.blue; //transferred
          value=res.getString("lblTransferred");
            }
          
        }
          if(hasCGPWORKSPOTS && column ==70){

          }
        // The foreground must be set before the super call so the component it returns is already
        // styled. The replaced value becomes the text shown.
        setForeground(color);
      }
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col); 
			return comp;
		}
    }
    
/**
 * This is an inner class, so it needs an enclosing RouteStatusControlTable for its resource
 * bundle.
 */
public class RouteStatusControlDialog extends JDataEntryDialog {

  public RouteStatusControlDialog(int accessLevel,IABSTableModel myModel)
      throws Exception {
    super(accessLevel,myModel, true);
    setTitleForm(RouteStatusControlTable.this.res.getString("msgRoute_one_time_not"));
  }

  /**
   * The dialog's content is a JRouteStatusControl.
   */
  protected JABSPresentationObject createPresentationObject() {
      return new JRouteStatusControl();

  }
 }  
}
