package obvatia.forms.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.forms.customer.InactivateWearerDlg;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JWearer
    extends JABSPresentationObject implements ABSProcessListener
{

    private JABSRedisplayField txtCustomer;
    public JABSNumberTextField  txtWearerNumber;
    public JABSStringTextField  txtFullName;
    private JABSStringTextField txtSearchName;
    private JABSStringTextField txtCustomerEmployeeNumber;
    private JABSStringTextField txtEmblemName;
    private JABSStringTextField txtFirstName;
    public JABSDateField   dfDateActive;
    public JABSDateField   dfDateInactive;
    private JABSDateField  dfFlagStartDate;
    private JABSCheckBox   cbDummyForPool;
    private JABSRemarkExternalField  txtRemark;
    private ABSRBBtnGroup  btnGroupSex;

    private long            initialWearerNumber;
    private String          initialWearerName;
    private String          initialWearerSearchName;
    private String          initialCustomerEmployeeNumber;
    private String          initialEmblemName;
    private String          initialFirstName;
    private java.sql.Date   initialDateActive;
    private java.sql.Date   initialDateInactive;
    private boolean         initialDummyForPool;
    private String          initialRemark;
    private int             initialWearerGender;
    private int             initialEmployments;

    private FlagComboBox cmbFlag;

    private JPanel southPanel;
    private JABSButton btnShowAllGarments;
    private JABSButton btnShowGarments;
    private JABSButton btnShowInsetOrders;
    private JABSButton btnGenerateInsetOrder;
    private JABSButton btnBuyOutLease;
    private JABSButton btnBudgetInfo;
    private JABSButton btnWebSettings;
    AbstractAction actionBudget;
    AbstractAction actionWebSettings;

    protected WearerInventoryTable wearerInventoryTable;
    ABSResourceBundle res;

    protected JTabbedPane                   employmentPanel;
    private int no = 1;
    private int currentSeq = 0;
    private int selectedSeq = 0;        //sequence of panel selected in tab panel

    protected long idRemoved = -1;

    private Customer  customer;
    protected Wearer        wearer = null;

    public java.sql.Date currentDate;

    private ArrayList                   emplID; //for deletion from emp panel
    protected ArrayList                 employmentList;     

    private HashMap inventoryList;
    private HashMap<String,ArrayList<?>> stdInventoryList;
    private boolean mapso = false;  //mapobjectoscreen flag for wearergarmenstable
    private static final byte WEARER_USES_CUPBOARD_LOCKER = 1;
    private static final byte WEARER_USES_GARMENT_DISPENSER = 2;
    private static final byte WEARER_USES_DELIVERY_POINT = 3;
    private static final byte WEARER_USES_EXTERNAL_CUPBOARD_LOCKER = 4;
    private int defaultWearerNr;
    private int defaultEmblemName;
    
    private ArrayList lockerList;
    private boolean useGarmentDispenser = false; 
    private boolean useUnimat=false;
    private boolean useDispenserObligated=false;
    private boolean useKannegiesserWithAdminNumber;
    private boolean lockerManagement =false; 
    private boolean lockerManagementObligated=false; 
    private boolean allowPrice = false;
    private boolean changeTab=false;
    private boolean mapobjtoscreen = false;
    private boolean showGarments = false;
    private boolean hasEMBROIDERY;  //has a customerAdditionalService of embroidary

    protected ArrayList panels;
    private ArrayList removedPanels;
    private class WearerWorkOrdersDialog extends WorkOrdersDialog {
      public WearerWorkOrdersDialog(Frame parent, JABSPresentationObject parentDataEntryForm, Wearer wearer){
        super(parent, parentDataEntryForm, wearer);
      }

      public boolean actionsBeforeClosing()
      {
        try {
          boolean bStatus = JWearer.this.isSomethingChanged();
          if (!bStatus) {
            JWearer.this.mapObjectToScreen(JWearer.this.load(JWearer.this.getObject().getID()));
          }
          JWearer.this.setSomethingChanged(bStatus);
        }
        catch (Exception e) {
          ExceptionHandler.handle(e);
        }
        return super.actionsBeforeClosing();
      }
    }
    public void resetWearerInventoriesValidToGenerateWorkOrder()
    {
        wearerInventoriesValidToGenerateWorkOrder = null;
    }
    WearerWorkOrdersDialog dialogShowWorkOrders;
    BudgetInfoDialog dialogBudgetInfo;
    WebSettingsDialog dialogWebSettings;

    GenerateWorkOrderForm dialogGenerateWorkOrder;
    boolean generateWorkOrders,
            generateFreeInventory,
            generateNotFreeInventory,
            allowFreeInventorySetting,
            enableWearerFunction;

    String prevName;
    String prevCardNumber;
    String prevWearerFunction;
    String prevFirstName;
    int prevDispenseCredit;
    EmploymentPanel garmentDispenserPanel;
    long prevDeptNumber;
    char prevWearerSex;
    Date prevDateInactive, prevDateActive;

    WearerGarmentsDialog formWearerGarments;

    boolean hasStockRoom,
            actionWorkOrder;

    boolean calledFromUniqueItem = false;

    boolean hasWearerGarmentsBudget;
    boolean cancelWorkOrders;
    protected InactivateWearerDlg dlgInactivateWearer;
    //somthing changed event fire on loading start
    boolean somethingChangedOnLoading = false;
    private int allowReplaceFreeInventorySetting;
    boolean somethingChangedRepopWearerInvTbl = true,
            addEmploymentTab = false,
            isWearerInventorySelection;

    private long prevWearerFuncID = -1;
    private boolean prevAddMode = false;
    private String bankSelected;
    private String lockerSelected;
    String prevGarmentDispenser;

    ArrayList dataDep=null,dataCC=null,dataWF=null,dataDelp=null;
    long prevCustomer=-1;
    ArrayList wearerInventories;
    ArrayList wearerInventoriesValidToGenerateWorkOrder;
    HashMap quantityOrderedHash;
    private boolean hasLCTTRANSACTIONS;
    private FlagChangeWearerDataForm dialogFlagAttached;
    private boolean useBklInternet;
    private boolean useWearerWeb;

    private int lockerNumberNumericSS=0;
    private int ssWearerNameDefinition;
    private int ssEmblemNameDefinition;

    private JABSLabel lblLastName;
    private JABSLabel lblEmblemOption;
    private JABSOptionsComboBox cmbEmblemOption;
    private JABSLabel lblPreview;
    private boolean isDefaultValue;
    private ArrayList standardInventoriesList;

    public JWearer()
    {
        setCurrentObject(new WearerEmployment());
        currentDate = new java.sql.Date(Calendar.getInstance().getTime().getTime());
        //obtaining values of some settings
        try {
            allowFreeInventorySetting = ProxyAppServer.getInstance().
                getBooleanSettingValue("ALLOWFREEINVENTORY");
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
          allowReplaceFreeInventorySetting = ((Integer)(ProxyAppServer.getInstance().
              getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWREPLACEFREEINVENTORY"))).intValue();
        }
        catch (Exception ex) {
          allowReplaceFreeInventorySetting = 0;
        }

        try {
          lockerNumberNumericSS = ProxyAppServer.getInstance().getIntegerSettingValue("LOCKERNUMBERNUMERIC");
        }
        catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
          lockerNumberNumericSS = 0;
        }
       
        Iterator it = panels.iterator();
        ArrayList data = null;
        while (it.hasNext()) {
          EmploymentPanel panel = (EmploymentPanel) it.next();

          if(data==null){
            panel.cmbFlagEmpl.refresh(1,"Wearer",true);
            panel.cmbFlagEmpl.removeAutoFlags();
            data = ((IABSTableModel)panel.cmbFlagEmpl.getModel()).getDataArray();
          }else{
            ((IABSTableModel)panel.cmbFlagEmpl.getModel()).setDataArray(data);
          }

          addPropertyChangeListeners(panel);
        }
    }

    public void reinitialize(){
      super.reinitialize();
        Iterator it = panels.iterator();
        while (it.hasNext()) {
          EmploymentPanel panel = (EmploymentPanel) it.next();
          addPropertyChangeListeners(panel);
        }
    }
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        Iterator it = panels.iterator();
        while (it.hasNext()) {
          EmploymentPanel panel = (EmploymentPanel) it.next();

          panel.cmbDepartment.setEnabled(enabled);
          panel.cmbDistributionPoint.setEnabled(enabled);
          panel.cmbDeliveryPoint.setEnabled(enabled);


        }
    }

    private void addPropertyChangeListeners(EmploymentPanel panel) {
      super.removeControl(panel.cmbDepartment);
      panel.cmbDepartment.addPropertyChangeListener(this);

      super.removeControl(panel.cmbDistributionPoint);
      panel.cmbDistributionPoint.addPropertyChangeListener(this);
      //cmbDeliveryPoint
      super.removeControl(panel.cmbDeliveryPoint);
      panel.cmbDeliveryPoint.addPropertyChangeListener(this);

      super.removeControl(panel.cmbWearerUses);      
      panel.cmbWearerUses.addPropertyChangeListener(this);

      super.removeControl(panel.cmbGarmentDispenser);
      panel.cmbGarmentDispenser.addPropertyChangeListener(this);

      super.removeControl(panel.cmbCostCenter);
      panel.cmbCostCenter.addPropertyChangeListener(this);

      super.removeControl(panel.cmbLocker);
      panel.cmbLocker.addPropertyChangeListener(this);
      
      super.removeControl(panel.cmbWearerFunction);
      panel.cmbWearerFunction.addPropertyChangeListener(this);

      super.removeControl(panel.cmbFlagEmpl);
      panel.cmbFlagEmpl.addPropertyChangeListener(this);

    }

    public void setCalledFromUniqueItem(boolean calledFromUniqueItem){
      this.calledFromUniqueItem=calledFromUniqueItem;

      if(calledFromUniqueItem){
        if (getParentDataEntryForm()!=null)
          setAccessLevel(getParentDataEntryForm().getAccessLevel());

        this.btnShowAllGarments.setEnabled(false);
        this.btnShowGarments.setEnabled(false);
        //disabling btnShowInsetOrders from unique item
        this.btnShowInsetOrders.setEnabled(false);

        this.btnGenerateInsetOrder.setEnabled(false);
        
        if (btnBuyOutLease!=null) this.btnBuyOutLease.setEnabled(false);

        //disabling employment panel
        this.employmentPanel.setEnabled(false);

        this.wearerInventoryTable.setCalledFromUniqueItem(true);
      }else{
        this.btnShowAllGarments.setEnabled(true);
        this.btnShowGarments.setEnabled(true);
        this.employmentPanel.setEnabled(true);
        this.wearerInventoryTable.setCalledFromUniqueItem(false);
      }
    }
}
