/*
 * Swing form for one wearer of a customer and up to five employments, each in its own
 * EmploymentPanel tab, with a table of the current employment's wearer inventory. jbInit reads
 * settings and module flags and calls initialize to build the widgets. load fetches an employment
 * from the server, setCustomer derives the customer's option flags, and mapObjectToScreen fills
 * the header, the tabs and the per-index inventory caches. On save, validateObject checks every
 * employment and resolves lockers into lockerList, mapScreenToObject copies the screen back
 * through mapEmployment, and create or store send the wearer to the server. employmentList,
 * panels, the tabs, inventoryList, stdInventoryList, lockerList and emplID are parallel by index,
 * and addEmploymentTab and removeEmploymentTab shift them together.
 */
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
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.util.ABSStyleProperties;
import java.awt.Color;
import java.awt.event.KeyEvent;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.util.ABSUtil;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.util.ABSCripto;
import obvatia.util.SelectionCriteria;
import javax.swing.JOptionPane;
import obvatia.swing.ABSGridBagPanel;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import javax.swing.JLabel;
import obvatia.bl.garment.WorkOrder;
import obvatia.models.garment.BankComboModel;
import obvatia.models.garment.LockerComboModel;
import obvatia.swing.JDataEntryDialog;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.awt.Dimension;
import java.awt.Point;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.customer.CostCenterComboBox;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSSpinField;
import obvatia.util.JGenerationProgress;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerEmpPrice;

/**
 * Implements ABSProcessListener so that a running work-order generation can disable the generate
 * button (processStarted) and have it re-evaluated afterwards (processFinished). The form's
 * current object is a WearerEmployment. The Wearer itself is held separately in the wearer field
 * and shared by every employment.
 */
public class JWearer
    extends JABSPresentationObject implements ABSProcessListener
{

    /**
     * Read-only display of the customer. setCustomer fills it with number, name and the
     * display-inactive flag, and sets it to an empty string when called with null.
     */
    private JABSRedisplayField txtCustomer;
    /**
     * Wearer number. validateObject rejects 0, and in add mode mapObjectToScreen proposes a value
     * according to defaultWearerNr. Its width is 15 digits with the transaction module and 12
     * without.
     */
    public JABSNumberTextField  txtWearerNumber;
    /**
     * Full name in the single-name layout and last name in the split layout. In add mode
     * setSearchName splits it on spaces, and store compares it with prevName to decide whether the
     * garment dispenser must be told about a change.
     */
    public JABSStringTextField  txtFullName;
    /**
     * Upper-case, required search name of at most 20 characters. In add mode setSearchName fills
     * it with the last word of the full name.
     */
    private JABSStringTextField txtSearchName;
    /**
     * Customer employee number, which validateObject treats as the admin number. setCustomer makes
     * it required when a dispenser is used with Unimat or the admin-number variant, and
     * validateObject then checks with the server that no other wearer of the customer has it.
     */
    private JABSStringTextField txtCustomerEmployeeNumber;
    /**
     * Emblem name. It is filled either by calculateEmblem from the emblem option or by
     * setSearchName from defaultEmblemName. mapObjectToScreen makes it editable only for name
     * definition 0, emblem definition 7 or a default emblem setting.
     */
    JABSStringTextField txtEmblemName;
    private JABSStringTextField txtFirstName;
    /**
     * Active and inactive dates of the wearer. An open-ended wearer carries the ABS maximum date
     * as its inactive date, and store and validateObject read that date as "never inactive".
     */
    public JABSDateField   dfDateActive;
    public JABSDateField   dfDateInactive;
    /**
     * Start date of the wearer-level flag. validateObject demands it whenever cmbFlag has a
     * selection, and mapScreenToObject stores it only together with a flag.
     */
    JABSDateField  dfFlagStartDate;
    /**
     * Marks the wearer as a pool dummy. The box is disabled as soon as any employment has
     * inventory. A pool dummy gets zero dispense credit and cannot change a dispenser already
     * chosen (see actionDummyForPoolSelected).
     */
    JABSCheckBox   cbDummyForPool;
    private JABSRemarkExternalField  txtRemark;
    /**
     * Gender radio group. Value 1 is stored as 'M' and every other value as 'F', and
     * mapObjectToScreen maps 'M' back to 1 and everything else to 2.
     */
    private ABSRBBtnGroup  btnGroupSex;

    /**
     * Snapshot of the header fields, taken at the end of mapObjectToScreen in every mode except
     * add. checkSomethingChanged compares the screen with it to decide whether validateObject
     * offers to flag the wearer's unique items.
     */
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
    /**
     * Number of employments at load time. When the count differs but the general data is
     * unchanged, validateObject skips the unique-item flag question.
     */
    private int             initialEmployments;

    /**
     * Wearer-level flag choices, loaded from the "Wearer" list. Automatic flags are removed, but
     * mapObjectToScreen adds the wearer's own automatic flag back so it can still be shown.
     */
    FlagComboBox cmbFlag;

    private JPanel southPanel;
    /**
     * Buttons of the south bar. btnShowInsetOrders and btnGenerateInsetOrder always exist but are
     * placed only with the stock-room module. btnBuyOutLease, btnBudgetInfo and btnWebSettings
     * stay null unless their setting or module is on, so code that uses them first checks for null
     * or for the same flags.
     */
    private JABSButton btnShowAllGarments;
    private JABSButton btnShowGarments;
    private JABSButton btnShowInsetOrders;
    private JABSButton btnGenerateInsetOrder;
    private JABSButton btnBuyOutLease;
    private JABSButton btnBudgetInfo;
    private JABSButton btnWebSettings;
    /**
     * Budget and web-settings actions. When the customer has a wearer garments budget,
     * mapObjectToScreen also puts actionBudget into the action map under its class name.
     */
    AbstractAction actionBudget;
    AbstractAction actionWebSettings;

    /**
     * Inventory table of the current employment. It also caches inventories per index through
     * addInventory and removeInventory, alongside inventoryList.
     */
    protected WearerInventoryTable wearerInventoryTable;
    /**
     * Resource bundle Wearer_Res. jbInit loads it before initialize builds any component that
     * reads texts from it.
     */
    ABSResourceBundle res;

    /**
     * Tab i shows panels.get(i) for employment employmentList.get(i) and for inventoryList key
     * "i"; every add or remove must keep these four in step.
     */
    protected JTabbedPane                   employmentPanel;
    /**
     * Number of employment tabs shown. addEmploymentTab and removeEmploymentTab move it by one,
     * mapObjectToScreen rebuilds it from the wearer's employments, and both tab methods report
     * reaching 5 or 1 through it.
     */
    private int no = 1;
    /**
     * Zero-based index of the employment being worked on. load sets it from the employment's
     * sequence number minus one. The panel listeners and the inventory lookups read it, so it must
     * point into employmentList.
     */
    int currentSeq = 0;
    /**
     * load sets it from the row of the loaded employment ID in the parent WearerDialog's table.
     */
    private int selectedSeq = 0;        //sequence of panel selected in tab panel

    /**
     * ID of the employment removed last by removeEmploymentTab. It is -1 when the removal was
     * refused, failed, or ran in duplicate mode.
     */
    protected long idRemoved = -1;

    /**
     * Customer as reloaded by setCustomer with dispenser and locker data. Most of
     * mapObjectToScreen and validateObject read it without a null check.
     */
    Customer  customer;
    /**
     * Wearer shared by all employments of the form. load takes it from the loaded employment, and
     * mapScreenToObject writes the header fields into it.
     */
    protected Wearer        wearer = null;

    /**
     * Today's date, taken once in the constructor. Later comparisons use this value, so a form
     * left open past midnight keeps comparing against the day it was built.
     */
    public java.sql.Date currentDate;

    private ArrayList                   emplID; //for deletion from emp panel
    /**
     * Employments in tab order. After mapObjectToScreen it is the wearer's own list, and after
     * create it is the list the server returned.
     */
    protected ArrayList                 employmentList;     

    /**
     * Wearer inventories per employment, keyed by the zero-based index as a string ("0" for
     * sequence 1). removeEmploymentTab moves the keys down so they keep matching the tabs.
     */
    HashMap inventoryList;
    /**
     * Standard inventories of each employment's wearer function, under the same string keys as
     * inventoryList. The inventory wizard uses them.
     */
    private HashMap<String,ArrayList<?>> stdInventoryList;
    private boolean mapso = false;  //mapobjectoscreen flag for wearergarmenstable
    /**
     * Named values for the wearer-uses options 1 to 4. They match the option values of
     * WearerUsesComboModel, while the code below compares against the literal numbers.
     */
    private static final byte WEARER_USES_CUPBOARD_LOCKER = 1;
    private static final byte WEARER_USES_GARMENT_DISPENSER = 2;
    private static final byte WEARER_USES_DELIVERY_POINT = 3;
    private static final byte WEARER_USES_EXTERNAL_CUPBOARD_LOCKER = 4;
    /**
     * Setting DEFAULTWEARERNR. In add mode, 1 proposes the first free wearer number, 2 proposes
     * the current maximum, and any other value leaves the field empty. jbInit sets it to 0 if
     * reading the settings fails.
     */
    private int defaultWearerNr;
    /**
     * Setting DEFAULTEMBLEMNAME, used by setSearchName: 1 takes the first word of the full name, 2
     * the full name, and 3 everything after the first space.
     */
    private int defaultEmblemName;
    
    /**
     * Lockers resolved by validateObject, one entry per employment index, with null where the
     * employment uses no locker. Entries are inserted with add(index, ...), and mapEmployment
     * reads them back with get(index).
     */
    private ArrayList lockerList;
    /**
     * Customer options copied in setCustomer: dispenser use, Unimat (charge-repairs 3 or 4),
     * obligated dispenser and the admin-number variant. They decide which wearer-uses options are
     * offered and what validateObject demands.
     */
    private boolean useGarmentDispenser = false; 
    private boolean useUnimat=false;
    private boolean useDispenserObligated=false;
    private boolean useKannegiesserWithAdminNumber;
    /**
     * Locker management of the customer. When locker use is obligated, refreshDeliveryGroup offers
     * only the locker options, and mapObjectToScreen does not keep a stored bare delivery point as
     * the wearer-uses choice.
     */
    private boolean lockerManagement =false; 
    private boolean lockerManagementObligated=false; 
    /**
     * True for garment rent specification 3 or 5. It decides whether each employment panel shows
     * its price field and whether function prices are copied into new employment prices.
     */
    private boolean allowPrice = false;
    /**
     * Set back to false whenever mapObjectToScreen rebuilds the tabs.
     */
    private boolean changeTab=false;
    /**
     * True while mapObjectToScreen fills the panels. The bank and locker item listeners ignore
     * events while it is set, so loading does not overwrite bankSelected, lockerSelected or the
     * employment's bank.
     */
    boolean mapobjtoscreen = false;
    /**
     * Set during mapObjectToScreen when any loaded inventory has circulating or free-of-charge
     * stock. The show-all-garments button is enabled only after that.
     */
    private boolean showGarments = false;
    private boolean hasEMBROIDERY;  //has a customerAdditionalService of embroidary

    /**
     * Employment panels in tab order. initialize creates five, and refreshPanels tops the list
     * back up to five with new panels.
     */
    protected ArrayList panels;
    /**
     * Panels taken out by removeEmploymentTab. addEmploymentTab reuses them first, and
     * refreshPanels replaces the list with an empty one.
     */
    private ArrayList removedPanels;
    /**
     * Work-orders dialog that reloads the current employment into the form when it closes, as long
     * as the form has no unsaved edits, so changes made through work orders become visible.
     */
    private class WearerWorkOrdersDialog extends WorkOrdersDialog {
      public WearerWorkOrdersDialog(Frame parent, JABSPresentationObject parentDataEntryForm, Wearer wearer){
        super(parent, parentDataEntryForm, wearer);
      }

      public boolean actionsBeforeClosing()
      {
        try {
          // The changed state is read before the reload because filling the screen fires field
          // events. Setting it back afterwards keeps a clean form clean and an edited form edited.
          boolean bStatus = JWearer.this.isSomethingChanged();
          if (!bStatus) {
            JWearer.this.mapObjectToScreen(JWearer.this.load(JWearer.this.getObject().getID()));
          }
          JWearer.this.setSomethingChanged(bStatus);
        }
        catch (Exception e) {
          ExceptionHandler.handle(e);
        }
        // The base dialog closes even when the reload failed; the exception only goes to the
        // handler.
        return super.actionsBeforeClosing();
      }
    }
    /**
     * Clears the cached valid list, so the next checkConditionsGenerateWorkOrders sees its
     * filtered list as new and fetches the ordered quantities from the server again.
     */
    public void resetWearerInventoriesValidToGenerateWorkOrder()
    {
        wearerInventoriesValidToGenerateWorkOrder = null;
    }
    /**
     * Child dialogs are kept so they can be reused for the same wearer or employment, or disposed.
     * canCloseChildDialogs and actionDestroy close them together with the form.
     */
    WearerWorkOrdersDialog dialogShowWorkOrders;
    BudgetInfoDialog dialogBudgetInfo;
    WebSettingsDialog dialogWebSettings;

    GenerateWorkOrderForm dialogGenerateWorkOrder;
    /**
     * generateFreeInventory and generateNotFreeInventory are set by
     * checkConditionsGenerateWorkOrders and passed to GenerateWorkOrderForm. enableWearerFunction
     * makes every panel's function combo required.
     */
    boolean generateWorkOrders,
            generateFreeInventory,
            generateNotFreeInventory,
            allowFreeInventorySetting,
            enableWearerFunction;

    /**
     * Values at load time of the fields a garment dispenser uses. store compares the mapped wearer
     * against them to set setChangeWearerGD. prevDeptNumber 0 and prevDispenseCredit -1 mean no
     * value was recorded.
     */
    String prevName;
    String prevCardNumber;
    String prevWearerFunction;
    String prevFirstName;
    int prevDispenseCredit;
    /**
     * Panel of the last employment mapped with wearer-uses 2 during the latest mapScreenToObject,
     * or null when none uses a dispenser. store reads the card number, credit, department and
     * function from it.
     */
    EmploymentPanel garmentDispenserPanel;
    long prevDeptNumber;
    char prevWearerSex;
    Date prevDateInactive, prevDateActive;

    WearerGarmentsDialog formWearerGarments;

    /**
     * hasStockRoom comes from the MAG module and gates every work-order button and check.
     * actionWorkOrder is true only while actionGenerateWorkOrders saves the record, so
     * canCreateWorkOrder does not ask its question during that save.
     */
    boolean hasStockRoom,
            actionWorkOrder;

    /**
     * Set when the form is opened from a unique item. It disables the garment, work-order and
     * employment controls and skips the work-order question in validateObject.
     */
    boolean calledFromUniqueItem = false;

    /**
     * hasWearerGarmentsBudget reflects the WEARERGARMENTSBUDGET module. cancelWorkOrders is set
     * from the inactivate dialog in validateObject and passed to updateWearerAndLocker in store.
     */
    boolean hasWearerGarmentsBudget;
    boolean cancelWorkOrders;
    protected InactivateWearerDlg dlgInactivateWearer;
    //somthing changed event fire on loading start
    boolean somethingChangedOnLoading = false;
    /**
     * Setting ALLOWREPLACEFREEINVENTORY. With 1, free ordering is checked with canBeOrdered(true);
     * with 0, with canBeOrderedChargeForFree. Any failure to read it gives 0.
     */
    private int allowReplaceFreeInventorySetting;
    /**
     * somethingChangedRepopWearerInvTbl is false only while repopulateWearerInventoryGrid reloads.
     * addEmploymentTab is set by addEmploymentTab and not reset in this form, and while it is true
     * refreshDeliveryGroup does not auto-select a delivery point. isWearerInventorySelection
     * follows the WEARERINVENTORYSELECTION setting.
     */
    boolean somethingChangedRepopWearerInvTbl = true,
            addEmploymentTab = false,
            isWearerInventorySelection;

    /**
     * Function ID last handled. actionWearerFunctionSelected returns early when the selection
     * equals it, so setting it to -1 forces the next selection to be processed.
     */
    private long prevWearerFuncID = -1;
    /**
     * Set by validateObject in add mode. It is cleared when mapObjectToScreen loads a record
     * outside add mode and at the end of a mode 2 validation.
     */
    private boolean prevAddMode = false;
    /**
     * Bank and locker codes chosen last, either through the combo listeners or by mapEmployment.
     * addEmploymentTab uses them to preset the new tab.
     */
    private String bankSelected;
    private String lockerSelected;
    String prevGarmentDispenser;

    /**
     * Combo data of the first panel, reused for the other panels. setCustomer clears it when the
     * customer ID changes, and repopulateCombos clears it after a refresh.
     */
    ArrayList dataDep=null,dataCC=null,dataWF=null,dataDelp=null;
    long prevCustomer=-1;
    /**
     * Inventory list the generate dialog falls back to. With the selection setting it holds the
     * selected rows; otherwise it holds the last employment's list seen by
     * checkConditionsGenerateWorkOrders.
     */
    ArrayList wearerInventories;
    /**
     * Cached filtered list. checkConditionsGenerateWorkOrders compares each new filtered list with
     * it to decide whether to refetch quantityOrderedHash, which maps each WearerInventory to its
     * QuantityOrderedDTO.
     */
    ArrayList wearerInventoriesValidToGenerateWorkOrder;
    HashMap quantityOrderedHash;
    private boolean hasLCTTRANSACTIONS;
    private FlagChangeWearerDataForm dialogFlagAttached;
    /**
     * Modules BKLINTERNET and WEARERWEB. Both must be present for the web-settings button and the
     * internet options lookup in mapObjectToScreen.
     */
    private boolean useBklInternet;
    private boolean useWearerWeb;

    /**
     * Setting LOCKERNUMBERNUMERIC. With value 1, refreshDeliveryGroup restricts the locker combo
     * to digits.
     */
    private int lockerNumberNumericSS=0;
    /**
     * Setting WEARERNAMEDEFINITION. 0 gives a single full-name field and any other value the split
     * first/last layout. Only 1 lets calculateEmblem derive the emblem and mapScreenToObject store
     * the chosen emblem option.
     */
    private int ssWearerNameDefinition;
    /**
     * Setting EMBLEMNAMEDEFINITION. 0 turns derived emblems off. It also gives the emblem option
     * preselected in add and duplicate mode and used as fallback when a wearer has no option
     * stored.
     */
    private int ssEmblemNameDefinition;

    private JABSLabel lblLastName;
    private JABSLabel lblEmblemOption;
    JABSOptionsComboBox cmbEmblemOption;
    private JABSLabel lblPreview;
    /**
     * True when EMBLEMNAMEDEFINITION is only the default value of the setting. It enables the
     * emblem option combo and the emblem field.
     */
    private boolean isDefaultValue;
    /**
     * Standard inventories of the last function loaded by load or by a panel's function selection.
     */
    private ArrayList standardInventoriesList;

    /**
     * The constructor sets an empty WearerEmployment as the current object and reads three
     * settings. The panel loop at the end needs panels to be set by the time this body runs.
     */
    public JWearer()
    {
        setCurrentObject(new WearerEmployment());
        currentDate = new java.sql.Date(Calendar.getInstance().getTime().getTime());
        //obtaining values of some settings
        try {
            // Setting ALLOWFREEINVENTORY. A failure is reported and the flag stays false.
            allowFreeInventorySetting = ProxyAppServer.getInstance().
                getBooleanSettingValue("ALLOWFREEINVENTORY");
        }
        catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
          // The cast to Integer means a missing or non-integer setting lands in the catch and
          // becomes 0, without any message.
          allowReplaceFreeInventorySetting = ((Integer)(ProxyAppServer.getInstance().
              getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWREPLACEFREEINVENTORY"))).intValue();
        }
        catch (Exception ex) {
          allowReplaceFreeInventorySetting = 0;
        }

        try {
          // A failure is only logged and leaves lockers free-text.
          lockerNumberNumericSS = ProxyAppServer.getInstance().getIntegerSettingValue("LOCKERNUMBERNUMERIC");
        }
        catch (Exception ex) {
          ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
          lockerNumberNumericSS = 0;
        }
       
        // Every panel's flag combo gets the same wearer flag list. The first panel loads it and
        // drops the automatic flags, and the others receive that panel's data array, so only one
        // server call is made.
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

          // The panel's combos are handed from the base control handling to this form's property
          // change listener.
          addPropertyChangeListeners(panel);
        }
    }

    /**
     * After the base class reinitializes, each panel's combos are again removed from the base
     * controls and get this form as property change listener.
     */
    public void reinitialize(){
      super.reinitialize();
        Iterator it = panels.iterator();
        while (it.hasNext()) {
          EmploymentPanel panel = (EmploymentPanel) it.next();
          addPropertyChangeListeners(panel);
        }
    }
    /**
     * Only the department, distribution point and delivery point combos of every panel follow the
     * enabled state here, including panels not shown as tabs. Other panel controls are left to the
     * base class and to the mapping code.
     */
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

    /**
     * The nine combos listed are removed from the base form's controls and get this form as
     * property change listener instead. It is called from the constructor and from reinitialize
     * for each panel.
     */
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

    /**
     * Switches the form between normal use and the unique-item view. The flag is also read by
     * mapObjectToScreen, validateObject and the work-order checks.
     */
    public void setCalledFromUniqueItem(boolean calledFromUniqueItem){
      this.calledFromUniqueItem=calledFromUniqueItem;

      // The access level follows the parent form when there is one, so a read-only parent keeps
      // this form read-only.
      if(calledFromUniqueItem){
        if (getParentDataEntryForm()!=null)
          setAccessLevel(getParentDataEntryForm().getAccessLevel());

        this.btnShowAllGarments.setEnabled(false);
        this.btnShowGarments.setEnabled(false);
        //disabling btnShowInsetOrders from unique item
        this.btnShowInsetOrders.setEnabled(false);

        this.btnGenerateInsetOrder.setEnabled(false);
        
        // The buy-out button exists only when the lease setting and the user-group permission are
        // both on.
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

		



		




	/**
	 * Fills the form from the wearer held in this form, not from the po argument; po is only
	 * checked for null. Order matters: the tabs are reset first, then the shared combo data is
	 * loaded, then either the add-mode defaults or one tab per stored employment are built. The
	 * snapshot of initial values is taken last, after every field is filled.
	 */
	protected void mapObjectToScreen(PersistentObject po)
	{
		// modes: 1 add, 2 modify, 3 view, 4 duplicate
		if (((!calledFromUniqueItem && getMode() == 3) && getAccessLevel() != 1) || po == null)
		{
			// View mode (3) outside the unique-item path leaves the screen untouched unless the
			// access level is 1. A null object is never mapped.
			return;
		}
		
		// The emblem option can be changed only when the emblem setting is the default value.
		cmbEmblemOption.setEnabled(isDefaultValue);		
		
		if(getMode() == 1 || getMode() == 4)
		{
			// New and duplicated wearers start with the emblem option from the
			// EMBLEMNAMEDEFINITION setting.
			cmbEmblemOption.setSelectedOption(ssEmblemNameDefinition);
		}
		// The emblem text can be typed only in the single-name layout, with the manual emblem
		// definition 7, or when the setting is the default value.
		txtEmblemName.setEnabled((ssWearerNameDefinition==0) || (ssEmblemNameDefinition == 7) || isDefaultValue);
		// Modify mode keeps the stored emblem name. Every other mode derives it again from the
		// current name fields.
		if(getMode() != 2)
		{
			calculateEmblem();
		}
		// The load-time values used by store are reset before anything is read. prevWearerSex
		// starts at 'M' and is overwritten only for dispenser employments.
		prevName = "";
		prevCardNumber = null;
		prevWearerFunction = null;
		prevDeptNumber = 0;
		prevDateInactive = null;
		prevDateActive = null;
		prevDispenseCredit = -1;
		prevFirstName = "";
		prevGarmentDispenser = "";
		prevWearerSex = 'M';	
		somethingChangedOnLoading = false;

		// Empty table
		wearerInventoryTable.clearTable();
	
		// Garment and work-order buttons make no sense for an unsaved or duplicated wearer, or
		// inside the unique-item view. Both buttons are re-evaluated further down.
		if( (calledFromUniqueItem || getMode() == 1 || getMode() == 4))
		{
			btnShowAllGarments.setEnabled(false);
			btnShowInsetOrders.setEnabled(false);
		}
		else
		{
			btnShowAllGarments.setEnabled(true);
			btnShowInsetOrders.setEnabled(true);
		}

		// Without a customer the method stops after only clearing the table and setting the
		// buttons. Everything below reads the customer without a null check.
		if(this.customer == null)
		{
			return;
		}
		
		// A wearer function is required when the rent specification is 6 or the customer's
		// dispenser interface type is 6. This flag sets the not-null rule on every panel's
		// function combo.
		boolean weForWalkAndCloset = getGarmentDispenserInterfaceTypeForCustomer(customer.getID()) == 6;
		
		if(customer.getGarmentRentSpecification() == 6 || weForWalkAndCloset)
		{
			enableWearerFunction = true;
		}
		else
		{
			enableWearerFunction = false;
		}
		
		// refreshPanels fills panels back up to five with new panels and empties removedPanels.
		// reinitializePanels then clears each panel's remembered dispenser.
		refreshPanels(panels.size());
		reinitializePanels(panels.size());
		Iterator it2 = panels.iterator();
		while(it2.hasNext())
		{
			EmploymentPanel epanel = (EmploymentPanel) it2.next();
			epanel.cmbWearerFunction.setNotNull(enableWearerFunction); 
		}
		// From here the bank and locker listeners stop writing into the employment until the flag
		// is cleared near the end.
		mapobjtoscreen = true;
		showGarments = false;
		if( wearer == null )
		{
			// A form without a wearer gets an empty one, so the field reads below never meet null.
			wearer = new Wearer();				
		}
		else
		{
        	if(this.getMode() == 1 ||
        	   this.getMode() == 4)
        	{
        		// Add and duplicate modes reset the wearer ID to -1 so that create inserts a new
        		// wearer. In duplicate mode the fields are still filled from the copied wearer.
        		wearer.setID(-1);
        	}
		}
		
		// Update View
		if( getMode() != 1 )
		{
			// Outside add mode the dates come from the wearer, and checkDateInactive colours the
			// inactive date red when it is already past.
			dfDateActive.setDate(wearer.getDateActive());
			dfDateInactive.setDate(wearer.getDateInactive());
		    checkDateInactive();
		}
		// Tabs are removed from the last one down, so the indices of the remaining tabs do not
		// move while the loop runs.
		int tabs = employmentPanel.getTabCount();
		
		try
		{
			// Every tab except the first is removed. The tabs for later employments are added
			// again in the loop over the wearer's employments.
			while (tabs > 1)
			{
				employmentPanel.removeTabAt(tabs - 1);
				tabs--;			
			}
			
			// The parent is cast to WearerDialog. Any failure, including a parent of another type,
			// is swallowed by the empty catch, and the same holds for the tab removal above.
			if (((WearerDialog) getParentDataEntryForm()).isUsingNavigationButtons)
			{
				((WearerDialog) getParentDataEntryForm()).isUsingNavigationButtons = false; 
			}				
		}
		catch(Exception ex) {}		
		
		// Components are removed from the last one down for the same reason.
		int compNo = employmentPanel.getComponentCount();
		try
		{
			// Leftover child components past the first are removed too, so the pane holds only the
			// first panel before the tabs are rebuilt.
			while (compNo > 1)
			{
				employmentPanel.remove(employmentPanel.getComponent(compNo - 1));
				compNo--;
			}
		}
		catch(Exception ex) {}		
		
		changeTab = false;
	
     	// The first panel receives the add-mode defaults and, outside add mode, the first
     	// employment.
     	EmploymentPanel ePanel =  (EmploymentPanel) panels.get(0);
					
		// customer was already checked for null above, so the wearer's customer is never used
		// here.
		long custID = customer != null ? customer.getID() : wearer.getCustomer().getID();
		Iterator its = panels.iterator();

		// repopulateCombos(false) resets the customer and department IDs on every panel's combos
		// to -1 without reloading the flag lists.
		repopulateCombos(false);
		while(its.hasNext())
		{
			EmploymentPanel panel = (EmploymentPanel)its.next();
			
			// The department, cost center, function and delivery point lists are loaded from the
			// server only for the first panel. Later panels share the same arrays. The cache is
			// never cleared here, so they keep the data of the first customer loaded.
			if (dataDep == null)
			{
				panel.cmbDepartment.refresh(custID,true);
				dataDep = ((IABSTableModel)panel.cmbDepartment.getModel()).getDataArray();
			}
			else
			{
				((IABSTableModel)panel.cmbDepartment.getModel()).setDataArray(dataDep);
			}

			if (dataCC == null)
			{
				panel.cmbCostCenter.refresh(custID);
				dataCC =  ((IABSTableModel)panel.cmbCostCenter.getModel()).getDataArray();
			}
			else
			{
				((IABSTableModel)panel.cmbCostCenter.getModel()).setDataArray(dataCC);
			}

			if (dataWF == null)
			{
				panel.cmbWearerFunction.refresh(custID);
				dataWF = ((IABSTableModel)panel.cmbWearerFunction.getModel()).getDataArray();
			}
			else
			{
				((IABSTableModel)panel.cmbWearerFunction.getModel()).setDataArray(dataWF);
			}

			if (dataDelp == null)
			{
				panel.cmbDeliveryPoint.refresh(custID);
				dataDelp = ((IABSTableModel)panel.cmbDeliveryPoint.getModel()).getDataArray();
			}
			else
			{
				((IABSTableModel)panel.cmbDeliveryPoint.getModel()).setDataArray(dataDelp);
			}
		}
				
			// Add mode (1) fills the header and the first panel with defaults and builds a single
			// new employment; any employments of a previous wearer are not used.
			if( this.getMode() == 1 )
			{
		        // Automatic flags cannot be chosen for a new wearer, gender starts at 1 ('M'), and
		        // the flag date stays empty and disabled.
		        cmbFlag.removeAutoFlags();
				btnGroupSex.setSelectedValue(1);				
				dfFlagStartDate.setEnabled(false);
				dfFlagStartDate.setDate(null);
				
				// With several departments nothing is preselected. With exactly one, its
				// distribution points are loaded right away, so the user only has to choose a
				// distribution point.
				if(ePanel.cmbDepartment.getItemCount() > 1)
				{
					ePanel.cmbDepartment.refreshExtraObjectAndSelect(null);
				}
				ePanel.cmbDistributionPoint.removeAllItems();
				ePanel.cmbDistributionPoint.refreshExtraObjectAndSelect(null);
								
				if(ePanel.cmbDepartment.getItemCount() == 1)
				{
					ePanel.cmbDistributionPoint.refresh( ((Department)ePanel.cmbDepartment.getSelectedItem()).getID());
				}
				
				// A single delivery point is chosen automatically and otherwise the selection
				// stays empty. The main-customer delivery point and the cost center below follow
				// the same rule.
				if(ePanel.cmbDeliveryPoint.getItemCount() == 1)
				{
					ePanel.cmbDeliveryPoint.setSelectedIndex(0);
				}
				else
				{
					ePanel.cmbDeliveryPoint.setSelectedItem(null);
				}
				// The main-customer delivery point is visible only with locker management, main
				// customer type 3 and wearer-uses option 4, and it is never editable here.
				ePanel.cmbMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && ePanel.cmbWearerUses.getSelectedOption() == 4);
				ePanel.cmbMainCustDeliveryPoint.setEnabled(false);
				ePanel.lblMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && ePanel.cmbWearerUses.getSelectedOption() == 4);
				// For main customer type 3 the main-customer delivery points depend on the
				// delivery point. Without one, that list and the banks are emptied.
				if(customer.getMainCustomerType() == 3)
				{
					if(ePanel.cmbDeliveryPoint.getSelectedItem() != null)
					{	
						ePanel.cmbMainCustDeliveryPoint.refreshMainCustDelPoint(((DeliveryPoint)ePanel.cmbDeliveryPoint.getSelectedItem()).getID());
					}
					else
					{
						ePanel.cmbMainCustDeliveryPoint.removeAllItems();
						ePanel.cmbMainCustDeliveryPoint.setSelectedItem(null);
						ePanel.cmbBank.removeAllItems();
					}
				}
				
				if(ePanel.cmbMainCustDeliveryPoint.getItemCount() == 1)
				{
					ePanel.cmbMainCustDeliveryPoint.setSelectedIndex(0);
				}
				else
				{
					ePanel.cmbMainCustDeliveryPoint.setSelectedItem(null);
				}
				
				if(ePanel.cmbCostCenter.getItemCount() == 1)
				{
					ePanel.cmbCostCenter.setSelectedIndex(0);
				}
				else
				{
					ePanel.cmbCostCenter.setSelectedItem(null);
				}
				// A new employment starts without a wearer function, even when exactly one exists.
				ePanel.cmbWearerFunction.setSelectedNullItem();
				
				// An empty function list leaves the combo enabled only when a function is required
				// (enableWearerFunction).
				if(ePanel.cmbWearerFunction.getItemCount() == 0)
				{
					ePanel.cmbWearerFunction.setEnabled(enableWearerFunction);
				}
				else
				{
					ePanel.cmbWearerFunction.setEnabled(true);
				}
				// The customer's dispensers are loaded. The combo is disabled when there are none,
				// and with more than one nothing is preselected.
				ePanel.cmbGarmentDispenser.refresh(customer.getID());
				if(ePanel.cmbGarmentDispenser.getItemCount() == 0)
				{
					ePanel.cmbGarmentDispenser.setEnabled(false);
				}
				else
				{
					ePanel.cmbGarmentDispenser.setEnabled(true);
				}
				if(ePanel.cmbGarmentDispenser.getItemCount() > 1)
				{
					ePanel.cmbGarmentDispenser.setSelectedItem(null);
				}
				
				// A new employment starts with dispense credit 1 and no card number or locker. The
				// locker editor text is cleared too, so no value typed earlier remains visible.
				ePanel.txtDispenseCredit.setIntValue(1);
				ePanel.txtCardNumber.setText(null);
				ePanel.cmbLocker.removeAllItems();
				ePanel.cmbLocker.setSelectedItem(null);
				((JTextField)ePanel.cmbLocker.getEditor().getEditorComponent()).setText(null);
				// Banks come from the customer itself, or from its sort customer for main customer
				// type 3. Lockers are loaded only once a bank is selected, and the boolean
				// argument is the inverse of locker management.
				if(customer.getMainCustomerType() != 3)
				{
					
					ePanel.cmbBank.refresh(customer.getID(), !lockerManagement, 0L);
					if(ePanel.cmbBank.getSelectedItem() != null)
					{
						ePanel.cmbLocker.refresh(customer.getID(), (String)ePanel.cmbBank.getSelectedItem(), !lockerManagement, 0L);
					}
				}
				else
				{
					ePanel.cmbBank.refresh(customer.getSortCustomer().getID(), !lockerManagement, 0L);
					if(ePanel.cmbBank.getSelectedItem() != null)
					{
						ePanel.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)ePanel.cmbBank.getSelectedItem(), !lockerManagement, 0L);
					}
				}

				
				// The employment flag starts empty with its date disabled. refreshDeliveryGroup
				// then sets the wearer-uses option and the visible fields for index 0.
				ePanel.cmbFlagEmpl.setSelectedItem(null);
				ePanel.dfFlagStartDate.setEnabled(false);
				ePanel.dfFlagStartDate.setDate(null);				
				refreshDeliveryGroup(ePanel, 0);
				
				// 1 proposes the first free wearer number and 2 the current maximum. If the server
				// fails the value stays 1, and a result of 0 is also turned into 1, so the field
				// is never left at 0 in these modes.
				if(this.defaultWearerNr == 1)// first free 
				{
					// This local no hides the tab-count field of the same name inside the two
					// branches.
					long no = 1;
					try
					{
						no = ProxyAppServer.getInstance().getGarmentMgr().getFirstFreeWearerNumber(customer.getID());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					if(no == 0) no = 1;
					txtWearerNumber.setValue(no);
				}
				else if(this.defaultWearerNr == 2)
				{
					long no = 1;
					try
					{
						no = ProxyAppServer.getInstance().getGarmentMgr().getMaxWearerNumber(customer.getID());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					if(no == 0) no = 1;
					txtWearerNumber.setValue(no);
				}
				else
				{
					txtWearerNumber.setText(null);
				}
				
				// For a new wearer the number stays editable, the name fields start empty, the
				// active date is today and the inactive date is empty.
				txtWearerNumber.setEnabled(true);
				txtFullName.setText("");
				txtSearchName.setText("");
				txtCustomerEmployeeNumber.setText("");
				txtEmblemName.setText("");
				txtFirstName.setText("");
				txtRemark.setText("");
				dfDateActive.setDate(currentDate);
				dfDateInactive.setDate(null);
				if(isAddMode())
				{
					dfDateInactive.setBackground(Color.white);
				}
				cmbFlag.setSelectedItem(null);
				// A new wearer is never a pool dummy at first, and the box can be ticked.
				cbDummyForPool.setSelected(false);
				cbDummyForPool.setEnabled(true);
				disableFlag();
				// A new wearer starts with exactly one employment: sequence 1, flagged 'I' for
				// insert, at index 0 of the list.
				WearerEmployment we = new WearerEmployment();
				we.setDbFlag('I');
				we.setSequenceNumber((short)1);
				we.setWearer(wearer);
				
				// The per-employment caches are created on first use or emptied, so nothing from
				// the previously shown wearer carries over into the new record.
				if(employmentList == null)
				{
					employmentList = new ArrayList(5);
				}
				else
				{
					employmentList.clear();
				}
				if(lockerList == null)
				{
					lockerList = new ArrayList(5);
				}
				else
				{
					lockerList.clear();
				}
				if(inventoryList == null)
				{
					inventoryList = new HashMap(5);
				}
				else
				{
					inventoryList.clear();
				}
				if(stdInventoryList == null)
				{
					stdInventoryList = new HashMap(5);
				}
				else
				{
					stdInventoryList.clear();
				}
			
				wearerInventoryTable.clearInventory();
				// emplID is cleared or created empty. Add mode never puts IDs into it.
				if(emplID != null)
				emplID.clear();
				else emplID = new ArrayList(5);
				employmentList.add(0, we);
				// This assigns the field no, since the local no from the branches above is out of
				// scope here.
				no = 1;
				// The price field works on the new employment in mode 1, on prices held in memory,
				// and is shown only when allowPrice is set.
				ePanel.txtPrice.setCustomer(customer);
				ePanel.txtPrice.refresh(we.getActualPrice(),we.getDefaultPrices());
				ePanel.txtPrice.setParentPO(we);
				ePanel.txtPrice.setMode(1);
				if(allowPrice)
				{
					ePanel.txtPrice.setVisible(true);
					ePanel.lblPrice.setVisible(true);
				}
				else
				{
					ePanel.txtPrice.setVisible(false);
					ePanel.lblPrice.setVisible(false);
				}
					
					ePanel.disableFlag();
				
					wearerInventoryTable.clearTable();
					// The wizard button depends on the first panel already having a function; a
					// fresh panel normally has none.
					if(ePanel.cmbWearerFunction.getSelectedItem() != null)
					{
						wearerInventoryTable.btnWizard.setEnabled(enableWizard(currentSeq));
						wearerInventoryTable.setShowWizardButton(enableWizard(currentSeq));
					}
				wearerInventoryTable.clearInventory();
				
				// The inventory table is editable for a new wearer, and currentSeq goes back to
				// the first tab.
				wearerInventoryTable.setShowOnly(false);
				wearerInventoryTable.setWearerMode(-1);
				currentSeq = 0;

				// mapobjtoscreen is cleared before setSearchName, which derives the names from
				// txtFullName and gives the inventory table a temporary employment.
				mapobjtoscreen = false;
				setSearchName();
				prevWearerFuncID = -1;
				
				// The lettering button of the first panel is bound to the new wearer with all
				// three lines empty.
				if(hasEMBROIDERY)
				{
					ePanel.btnEmbroideryLettering.setWearer(wearer);
					ePanel.btnEmbroideryLettering.setCustomer(customer);
					ePanel.btnEmbroideryLettering.setLetteringLine1(null);
					ePanel.btnEmbroideryLettering.setLetteringLine2(null);
					ePanel.btnEmbroideryLettering.setLetteringLine3(null);
				}
				// The delivery point rule is applied again because refreshDeliveryGroup above can
				// select a delivery point.
				if(ePanel.cmbDeliveryPoint.getItemCount() == 1)
				{
					ePanel.cmbDeliveryPoint.setSelectedIndex(0);
				}
				else
				{
					ePanel.cmbDeliveryPoint.setSelectedItem(null);
				}
			}			
			 		
			// Duplicate mode makes the inventory table editable in mode 4. Every other mode shows
			// it read-only here, and later steps may switch its modify buttons to view buttons.
			if(getMode() == 4)
			{
				wearerInventoryTable.setShowOnly(false);
				wearerInventoryTable.setMode(4);
				wearerInventoryTable.setWearerMode(4);
			}
			else
			{
				wearerInventoryTable.setShowOnly(true);
				wearerInventoryTable.setWearerMode(-1);
			}
			if( getMode() != 1 )
			{
				// Outside add mode the header fields are filled from the stored wearer.
				txtWearerNumber.setValue(wearer.getWearerNumber());
				
		
				prevName = wearer.getFullName();
				prevFirstName = wearer.getFirstName();
				// The employee number at load is kept on the wearer. store compares the new number
				// against it to decide whether the garment dispenser must be told.
				wearer.setPrevCustomerEmployeeNumber(wearer.getCustomerEmployeeNumber());
				txtFullName.setText(wearer.getFullName());
				txtSearchName.setText(wearer.getSearchName());
				txtFirstName.setText(wearer.getFirstName());
				txtEmblemName.setText(wearer.getEmblemName());
				txtCustomerEmployeeNumber.setText(wearer.getCustomerEmployeeNumber());
				cbDummyForPool.setSelected(wearer.isDummyForPool());
				txtRemark.setText(wearer.getRemark());
				// A stored emblem option of 0 or below falls back to the EMBLEMNAMEDEFINITION
				// setting.
				cmbEmblemOption.setSelectedOption(wearer.getEmblemNameOption()> 0 ? wearer.getEmblemNameOption() : ssEmblemNameDefinition);
				
				// The first panel's banks are reloaded for the customer, or for the sort customer
				// with main customer type 3, before the employments are mapped.
				if(customer.getMainCustomerType() != 3)
				{
					ePanel.cmbBank.refresh(customer.getID(), !lockerManagement, 0L);
					if(ePanel.cmbBank.getSelectedItem() != null)
					{						
						// The panel's bankSelected reloads the lockers when the selected bank
						// differs from the bank the locker combo last loaded for.
						ePanel.bankSelected();
					}
				}
				else
				{
					ePanel.cmbBank.refresh(customer.getSortCustomer().getID(),  !lockerManagement, 0L);
					if(ePanel.cmbBank.getSelectedItem() != null)
					{
						ePanel.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)ePanel.cmbBank.getSelectedItem(), !lockerManagement, 0L);		
					}
				}
				
			}
		
			// These load-time dates are used by validateObject to move inventory dates by the same
			// shift, and by store to derive the quit or reactivate action.
			prevDateActive = wearer.getDateActive();
			prevDateInactive = wearer.getDateInactive();
			// Ask dfDateInactive for its date only if it can return a non-null date even when
			// empty. In add mode the date is set to null just above.
			if ((dfDateInactive.getSQLDate().before(currentDate)) && !calledFromUniqueItem) {
				enableButtonsForDateInactive(false);
				wearerInventoryTable.changeModifyBtnTOViewBtn(true);
			} else if (dfDateInactive.getSQLDate().after(currentDate)) {				 
				wearerInventoryTable.changeModifyBtnTOViewBtn(false);
			}
			// if view
			if(getMode() == 3) {
				// View mode always shows view buttons, whatever the dates.
				wearerInventoryTable.changeModifyBtnTOViewBtn(true);
			}

			// Gender is set outside add mode; add mode set it to 1 above.
			if (!isAddMode()) {
				if (wearer.getSex() == 'M') {
					btnGroupSex.setSelectedValue(1);
				} else {
					btnGroupSex.setSelectedValue(2);
				}
			}
			
			// Automatic flags are removed first. Outside duplicate mode the wearer's own automatic
			// flag is added back to the model so it can be shown as the selection.
			cmbFlag.removeAutoFlags();
			if(wearer.getFlag() != null && !isAddMode())
			{
				cmbFlag.setSelectedItem(wearer.getFlag());
				if(wearer.getFlag().isAutoFlag() && getMode() != 4)
				{
					ArrayList cmbFlagList = ((POCodeMLDescriptionTableModel)cmbFlag.getModel()).getDataArray();
					if(! cmbFlagList.contains(wearer.getFlag()))
					{
						((POCodeMLDescriptionTableModel)cmbFlag.getModel()).addObject(wearer.getFlag());						
					}				
					cmbFlag.setSelectedItem(wearer.getFlag());
				}
			}
			else
			{
				cmbFlag.setSelectedItem(null);
			}				
			
			// The flag start date is shown only for a stored wearer that is not being duplicated.
			if(wearer.getFlagStartDate() != null && !isAddMode() && !isDuplicateMode())
			{
				dfFlagStartDate.setDate(wearer.getFlagStartDate());
			}
			else
			{
				dfFlagStartDate.setDate(null);
			}
				
			// Disables the flag combo and its date when the flag list is empty; it never enables
			// them.
			disableFlag();
			
			if(wearer.getFlagStartDate() != null && !isAddMode())
			{
				dfFlagStartDate.setEnabled(true);
			}
			else
			{
				dfFlagStartDate.setEnabled(false);
			}
			
			if(getMode() != 1)
			{
				// Outside add mode, one tab is built per stored employment and the inventory
				// caches are rebuilt from them.
				ArrayList employments = wearer.getWearerEmployments();
				
				if(employmentList != null)
				{
					employmentList.clear();
				}
				if(lockerList == null)
				{
					lockerList = new ArrayList(5);
				}
				else
				{
					lockerList.clear();
				}
				if(inventoryList != null)
				{
					inventoryList.clear();
				}
				if(stdInventoryList != null)
				{
					stdInventoryList.clear();
				}
				wearerInventoryTable.clearInventory();
				
				if(emplID != null)
				{
					emplID.clear();
				}
				
				// Becomes true when any employment uses a garment dispenser. Outside add and
				// duplicate mode it then locks the wearer number.
				boolean hasGarmentDispenser = false;

				if(employments != null && employments.size() != 0)
				{
					// The tab count restarts at 0 and grows by one per employment, so after the
					// loop it equals the number of tabs shown.
					no = 0;
					
					// employmentList now refers to the wearer's own list, not a copy, so later
					// edits in the form act on the wearer's employments directly.
					employmentList = employments;
					Iterator it = employments.iterator();
					// Holds the employment of the current pass.
					WearerEmployment we = new WearerEmployment();
					// At most panels.size() employments are shown; any further ones in the list
					// get no tab. The switch below only labels tabs 2 to 5, so a sixth panel would
					// be added without a tab.
					while(it.hasNext() && no < panels.size())
					{
						++no;
						we = (WearerEmployment)it.next();
						we.setWearer(wearer);
						// Loaded employments are flagged 'U', while the new one in add mode is
						// flagged 'I'.
						we.setDbFlag('U');
						// emplID holds the IDs in tab order, from index 0. It is filled only in
						// modes other than add.
						emplID.add(no-1, Long.valueOf(we.getID()));
						// The first employment uses the tab that is already there. Later ones
						// reuse the preallocated panel at the same index and get a titled tab.
						EmploymentPanel panel = ePanel; 
						if(no>1)
						{
							panel = (EmploymentPanel)panels.get(no-1);
							// The panel's own index is set before its combos are filled; its
							// listeners read it as the employment index.
							panel.setNoOfTab(no-1);
							switch (no)
							{
								case 2:
									employmentPanel.addTab(res.getString("Employment_2"), panel);break;
								case 3:
									employmentPanel.addTab(res.getString("Employment_3"), panel);break;
								case 4:
									employmentPanel.addTab(res.getString("Employment_4"), panel);break;
								case 5:
									employmentPanel.addTab(res.getString("Employment_5"), panel);break;
							}
						}
						((EmploymentPanel)panels.get(no-1)).initialDepID = we.getDistributionPoint().getDepartment().getID();
						((EmploymentPanel)panels.get(no-1)).initialDistributionPointID = we.getDistributionPoint().getID();
						((EmploymentPanel)panels.get(no-1)).initialCostCenterID = we.getDistributionPoint().getCostCenter() != null ? we.getDistributionPoint().getCostCenter().getID() : we.getDistributionPoint().getDepartment().getCostCenter().getID();
						((EmploymentPanel)panels.get(no-1)).initialWearerFunctionID = we.getWearerFunction() != null ? we.getWearerFunction().getID() : -1;
						((EmploymentPanel)panels.get(no-1)).initialBank = we.getLocker() != null ? we.getLocker().getBank() : null;
						((EmploymentPanel)panels.get(no-1)).initialLocker = we.getLocker() != null ? we.getLocker().getLocker() : null;
						((EmploymentPanel)panels.get(no-1)).initialGarmentDispenserID = we.getGarmentDispenser() != null ? we.getGarmentDispenser().getID() : -1;
						((EmploymentPanel)panels.get(no-1)).initialDispencerCredit = we.getDispenseCredit();
						((EmploymentPanel)panels.get(no-1)).initialCardNumber = we.getCardNumber() == null ? "" : we.getCardNumber();
						((EmploymentPanel)panels.get(no-1)).initialDeliveryPointID = we.getDeliveryPoint() != null ? we.getDeliveryPoint().getID() :
																						we.getDistributionPoint().getDeliveryPoint() != null ? we.getDistributionPoint().getDeliveryPoint().getID() :
																						we.getLocker() != null ? we.getLocker().getDeliveryPoint().getID() :
																						we.getGarmentDispenser() != null ? we.getGarmentDispenser().getDeliveryPoint().getID() : -1;
						((EmploymentPanel)panels.get(no-1)).prevDelPointId = ((EmploymentPanel)panels.get(no-1)).initialDeliveryPointID;
						// wearer uses: 1 locker, 2 garment dispenser, 3 delivery point
						((EmploymentPanel)panels.get(no-1)).initialWearerUses = we.getLocker()!=null ? 1 :
																						we.getGarmentDispenser()!= null? 2 :
																						3;
						// The lettering lines at load are stored with null as "", matching how
						// checkSomethinChangedOnEmployment reads the button.
						if(hasEMBROIDERY)
						{
							((EmploymentPanel)panels.get(no-1)).initialEmbroideryLettering1 = we.getEmbroideryLetteringLine1() == null ? "" : we.getEmbroideryLetteringLine1();
							((EmploymentPanel)panels.get(no-1)).initialEmbroideryLettering2 = we.getEmbroideryLetteringLine2() == null ? "" : we.getEmbroideryLetteringLine2();
							((EmploymentPanel)panels.get(no-1)).initialEmbroideryLettering3 = we.getEmbroideryLetteringLine3() == null ? "" : we.getEmbroideryLetteringLine3();
						}
						
				        // The panel is filled only when the loaded wearer has a customer.
				        // Otherwise only the embroidery button and the inventory caches are set
				        // for this employment.
				        if(wearer.getCustomer() != null)
						{	
				            // The remembered dispenser is cleared first and set again only for an
				            // employment that uses a dispenser.
				            panel.setInitialGarmentDispenser(null);
				            	
				            if (panel.cmbDeliveryPoint.getItemCount() == 1)
				            	panel.cmbDeliveryPoint.setSelectedIndex(0);
				            
							panel.cmbGarmentDispenser.refresh(wearer.getCustomer().getID());
							
							if(panel.cmbGarmentDispenser.getItemCount() == 0)
							{
								panel.cmbGarmentDispenser.setEnabled(false);
							}
							else
							{
								// With dispensers present, the combo is locked only for a
								// pool-dummy wearer whose employment has non-pool unique items.
								panel.cmbGarmentDispenser.setEnabled(!wearer.isDummyForPool() || !we.isExistUniqueItemNonPool());
							}
							
							if(panel.cmbWearerFunction.getItemCount() == 0)
							{
								panel.cmbWearerFunction.setEnabled(enableWearerFunction);
							}
							else
							{
								panel.cmbWearerFunction.setEnabled(true);
							}
															
							// The stored department is selected even when it is no longer in the
							// list (refreshExtraObjectAndSelect). Its distribution points are
							// loaded before the stored distribution point is selected the same
							// way.
							if(we.getDistributionPoint() != null)
							{
								panel.cmbDepartment.refreshExtraObjectAndSelect(we.getDistributionPoint().getDepartment());
								if (we.getDistributionPoint().getDepartment() != null)
								{
									panel.cmbDistributionPoint.refresh(we.getDistributionPoint().getDepartment().getID());
								}
								panel.cmbDistributionPoint.refreshExtraObjectAndSelect(we.getDistributionPoint());
							}
							else
							{
								panel.cmbDepartment.refreshExtraObjectAndSelect(null);
								panel.cmbDistributionPoint.refreshExtraObjectAndSelect(null);		
							}
							// A stored function shows the wizard button. The final wizard state is
							// decided after the loop, for the current employment only.
							if(we.getWearerFunction() != null)
							{
								panel.cmbWearerFunction.setSelectedItem(we.getWearerFunction());
								wearerInventoryTable.setShowWizardButton(true); 
							}
							else
							{
								panel.cmbWearerFunction.setSelectedItem(null);
								wearerInventoryTable.setShowWizardButton(false);
							}
														
							// The employment flag is always editable here and its date only when a
							// start date is stored; access level 1 disables both further down.
							if(we.getFlag() != null)
							{
								panel.cmbFlagEmpl.setSelectedItem(we.getFlag());
							}
							else
							{
								panel.cmbFlagEmpl.setSelectedItem(null);
							}
							panel.cmbFlagEmpl.setEnabled(true);
							panel.dfFlagStartDate.setDate(we.getFlagStartDate());
							panel.disableFlag();
							
							if(we.getFlagStartDate() == null)
							{
								panel.dfFlagStartDate.setEnabled(false);
							}
							else
							{
								panel.dfFlagStartDate.setEnabled(true);
							}
							
							// refreshDeliveryGroup applies the customer's default wearer-uses
							// option. The branches below override it with what the employment
							// actually stores.
							refreshDeliveryGroup(panel, no-1);
																				
							// An employment counts as using a locker only when it has a locker and
							// no external locker. One with an external locker is handled in the
							// main customer type 3 branch below.
							if(we.getLocker() != null && we.getExternalLocker() == null)
							{
								panel.cmbWearerUses.setSelectedOption(1);
								if(we.getLocker() != null)
								{
									panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getLocker().getDeliveryPoint());
								}
								// setDeliveryGroup reloads the banks and lockers for the delivery
								// point just selected, before the stored bank is selected.
								setDeliveryGroup(panel, no, 1);
								String bank = we.getLocker().getBank();
								// A null bank is turned into a single space so that the bank combo
								// can still select an entry for it.
								if(bank == null) bank = " ";
								panel.cmbBank.setSelectedItem(bank);
								// When the stored bank can be selected, bankSelected loads its
								// lockers and the stored locker is selected even if it is not in
								// the list.
								if(panel.cmbBank.getSelectedItem() != null)
								{
									bank = (String)panel.cmbBank.getSelectedItem();						
									panel.bankSelected();
									panel.cmbLocker.refreshAndSelectExtraObj(we.getLocker().getLocker());
								}
							}
							else
							{
								// Without an internal locker the locker combo is emptied. The
								// banks are reloaded for the customer and this wearer, or emptied
								// for main customer type 3, and nothing is selected.
								panel.cmbLocker.removeAllItems();
								((JTextField)panel.cmbLocker.getEditor().getEditorComponent()).setText(null);
								if(customer.getMainCustomerType() != 3)
								{
									panel.cmbBank.refresh(wearer.getCustomer().getID(), wearer.getID(), !lockerManagement, 0L);
								}
								else
								{
									panel.cmbBank.removeAllItems();
								}
								panel.cmbBank.setSelectedItem(null);
								panel.cmbLocker.setSelectedItem(null);
								((JTextField)panel.cmbLocker.getEditor().getEditorComponent()).setText(null);
							}
							// main customer type 3: sorting customer
							int mainCustomerType = customer.getMainCustomerType();
							final Customer cust = this.customer;
							// For main customer type 3 the option is 4 in add mode. Otherwise it
							// is 1 for an internal locker and 4 for anything else, and an external
							// locker's bank and locker are selected.
							if(mainCustomerType == 3)
							{
								if(this.getMode() == 1)
								{
									panel.cmbWearerUses.setSelectedOption(4);
								}
								else
								{
									if(we.getLocker() != null)
									{
										panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getLocker().getDeliveryPoint());
									}
									panel.cmbWearerUses.setSelectedOption(we.getLocker() != null && we.getExternalLocker() == null? 1 : 4 );
									if(we.getExternalLocker() != null)
									{
										panel.cmbBank.refreshAndSelectExtraObj(we.getExternalLocker().getBank());
										panel.cmbLocker.refreshAndSelectExtraObj(we.getExternalLocker().getLocker());
										panel.cmbLocker.setSelectedItem(we.getExternalLocker().getLocker());
									}
								}
								setDeliveryGroup(panel, no,  we.getLocker()!=null && we.getExternalLocker() == null? 1 : 4);
							}
								// This check runs for every employment, not only when the main
								// customer type is 3. A garment dispenser overrides the
								// wearer-uses option set above; a delivery point set afterwards
								// overrides it again.
								if(we.getGarmentDispenser() != null)
									{
										panel.cmbWearerUses.setSelectedOption(2);
										if(we.getGarmentDispenser() != null)
										{
											panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getGarmentDispenser().getDeliveryPoint());
										}
										setDeliveryGroup(panel, no,  2);
										
										panel.cmbGarmentDispenser.setSelectedItem(we.getGarmentDispenser());
										if(panel.cmbDepartment.getSelectedItem() != null)
										{
											// The department number is recorded only when a
											// department is selected; it stays 0 otherwise, which
											// store reads as "no value".
											prevDeptNumber = ((Department)panel.cmbDepartment.getSelectedItem()).getNumber();
										}
										// Every dispenser employment overwrites these values, so
										// they end up holding the last one's. store compares them
										// with garmentDispenserPanel.
										prevCardNumber = we.getCardNumber();
										prevDispenseCredit = we.getDispenseCredit();
										if (panel.cmbGarmentDispenser.getSelectedItem() != null)
											prevGarmentDispenser =  ((GarmentDispenser)panel.cmbGarmentDispenser.getSelectedItem()).getCode();
										else
											prevGarmentDispenser = "";
										// The employment keeps the dispenser it had at load for
										// the server.
										we.setPrevGarmentDispenser((GarmentDispenser)panel.cmbGarmentDispenser.getSelectedItem());
										if (panel.cmbWearerFunction.getSelectedItem() != null)
											prevWearerFunction =  ((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getCode();
										else
											prevWearerFunction = "";	
										hasGarmentDispenser = true;
										// The gender radio group was already set from the wearer
										// above, so this records the stored gender.
										if(btnGroupSex.getSelectedValue() == 1)
										{
											prevWearerSex = 'M';
										}
										else
										{
											prevWearerSex = 'F';
										}
										panel.setInitialGarmentDispenser(we.getGarmentDispenser());
									}
									else
									{
										// Any other employment shows no dispenser.
										panel.cmbGarmentDispenser.setSelectedItem(null);
									}
								
									if(we.getDeliveryPoint() != null)
									{
										panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getDeliveryPoint());
										// When locker management is obligated, a bare delivery
										// point is not kept as the wearer-uses choice. The bank
										// and locker are cleared, and somethingChangedOnLoading
										// marks the record as changed before the user edits
										// anything.
										if(!lockerManagementObligated)
										{
										panel.cmbWearerUses.setSelectedOption(3);
										setDeliveryGroup(panel, no,  3);
										}
										else 
										{
											panel.cmbBank.refresh(customer.getID(), wearer.getID(), !lockerManagement, we.getDeliveryPoint().getID());
											panel.cmbBank.setSelectedItem(null);
											panel.cmbLocker.setSelectedItem(null);
											somethingChangedOnLoading=true;
										}
									}
									// The visibility rule is applied again after the stored option
									// has been chosen.
									panel.cmbMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && panel.cmbWearerUses.getSelectedOption() == 4);
									panel.lblMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && panel.cmbWearerUses.getSelectedOption() == 4);
									panel.cmbMainCustDeliveryPoint.setEnabled(false);
									if(customer.getMainCustomerType() == 3)
									{
										// In modify mode (2) for main customer type 3, the
										// delivery point follows the internal locker, and the
										// main-customer list is rebuilt from the delivery point.
										if(getMode() == 2)
										{
											if(we.getLocker() != null)
											{
												panel.cmbDeliveryPoint.refreshExtraObjectAndSelect(we.getLocker().getDeliveryPoint());
											}
											if(panel.cmbDeliveryPoint.getSelectedItem() != null)
											{	
												panel.cmbMainCustDeliveryPoint.refreshMainCustDelPoint(((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem()).getID());
												// The first entry of the refreshed main-customer
												// list is selected.
												panel.cmbMainCustDeliveryPoint.setSelectedIndex(0);
								
											}										
											else
											{
												panel.cmbMainCustDeliveryPoint.removeAllItems();
												panel.cmbMainCustDeliveryPoint.setSelectedItem(null);												
											}
											
											// Bank and locker show the internal locker's codes, or
											// nothing.
											if(we.getLocker() != null)
											{
												panel.cmbBank.setSelectedItem(we.getLocker().getBank());
												panel.cmbLocker.setSelectedItem(we.getLocker().getLocker());
											}
											else
											{
												panel.cmbBank.setSelectedItem(null);
												panel.cmbLocker.setSelectedItem(null);
											}
											
											// Because && binds tighter than ||, the locker option
											// stays visible either when the employment has an
											// internal locker plus a main-customer delivery point,
											// or when it has no main-customer delivery point at
											// all.
											if((we.getLocker() != null && we.getExternalLocker() == null) && (we.getMainCustDeliveryPoint() != null) && (customer.getMainCustomerType() == 3) ||
													(we.getMainCustDeliveryPoint() == null && customer.getMainCustomerType() == 3))
											{
												panel.cmbWearerUses.setOptionVisible(1, true);
											}
											else
												panel.cmbWearerUses.setOptionVisible(1, false);
											
											
											// An internal locker under a sort customer is shown
											// with a red editor background in both combos.
											if(we.getLocker() != null && we.getExternalLocker() == null)
											{
												panel.cmbLocker.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_RED_COLOR);
												panel.cmbBank.getEditor().getEditorComponent().setBackground(ABSStyleProperties.NEW_RED_COLOR);												
											}
											
											if(we.getExternalLocker() != null)											
											{												
												panel.cmbBank.refreshAndSelectExtraObj(we.getExternalLocker().getBank());
												panel.cmbLocker.refreshAndSelectExtraObj(we.getExternalLocker().getLocker());
											}
										}
										// The option chosen at load is remembered on the panel for
										// main customer type 3.
										panel.prevWearerUsesOption = panel.cmbWearerUses.getSelectedOption();
									}
									// The cost center always follows the distribution point just
									// selected.
									panel.fillCostCenter();
									
									// Card number and dispense credit are filled for every
									// employment, although the fields are visible only for option
									// 2.
									panel.txtCardNumber.setText(we.getCardNumber());
									panel.txtDispenseCredit.setIntValue(we.getDispenseCredit());
									
									// A stored employment uses the price field in mode 2 with a
									// plain refresh(), unlike the in-memory refresh(actual,
									// defaults) used for new employments.
									panel.txtPrice.setParentPO(we);
									panel.txtPrice.setMode(2);
									panel.txtPrice.setCustomer(customer);
									panel.txtPrice.refresh();
									if(allowPrice)
									{
										panel.txtPrice.setVisible(true);
										panel.lblPrice.setVisible(true);
									}
									else
									{
										panel.txtPrice.setVisible(false);
										panel.lblPrice.setVisible(false);
									}
									// Access level 1 makes every employment field read-only.
									// Together with the check at the top, this is also the only
									// view-mode case that gets filled in.
									if(getAccessLevel() == 1  )
									{
										panel.cmbWearerFunction.setEnabled(false);
										panel.cmbGarmentDispenser.setEnabled(false);
										panel.txtDispenseCredit.setEnabled(false);
										panel.cmbWearerUses.setEnabled(false);										
										panel.cmbBank.setEnabled(false);
										panel.cmbLocker.setEnabled(false);
										panel.cmbDeliveryPoint.setEnabled(false);										
										panel.txtPrice.setEnabled(false);
										panel.cmbDepartment.setEnabled(false);
										panel.cmbDistributionPoint.setEnabled(false);
										panel.cmbFlagEmpl.setEnabled(false);
										panel.dfFlagStartDate.setEnabled(false);
									}
							}
				        // The lettering button is bound to this employment's wearer, customer and
				        // sequence number.
				        if(hasEMBROIDERY)
				        {
							panel.btnEmbroideryLettering.setLetteringLine1( we.getEmbroideryLetteringLine1());
							panel.btnEmbroideryLettering.setLetteringLine2( we.getEmbroideryLetteringLine2());
							panel.btnEmbroideryLettering.setLetteringLine3( we.getEmbroideryLetteringLine3());
				        	panel.btnEmbroideryLettering.setCustomer(this.customer);
				        	panel.btnEmbroideryLettering.setWearer(we.getWearer());
							panel.btnEmbroideryLettering.setEmploymentNumber(we.getSequenceNumber());
				        }
						
						// Collect the inventory of this wearer employment
						try
						{
							ArrayList a = we.getWearerInventories();
							if(a != null && a.size() > 0)
							{
								ArrayList<Long> productIDs = new ArrayList<Long>();
								WearerInventory wi = null;
								Long key = null;
								
								//calculates the list of products for call next method
								for(Iterator it1 = a.iterator(); it1.hasNext(); )
								{									
									wi = (WearerInventory) it1.next();
									// Entries without a product are skipped here only. The second
									// pass below reads getProduct() with no check, so such an
									// entry would fail there.
									if (wi == null || wi.getProduct() == null) continue;
									
									// Each product ID goes into the list once; for example, three
									// lines for the same product add one ID.
									key = wi.getProduct().getID();
									if (!productIDs.contains(key)) { productIDs.add(key); }
								}
								// One server call fetches the modification groups for all products
								// in this employment, instead of one call per inventory line. Each
								// product ID is requested only once.
								HashMap<Long, ArrayList> allModifications = null;

								if (productIDs != null && productIDs.size() > 0) {
									allModifications = ProxyAppServer.getInstance()
											.getProductMgr().getAllModificationGroupsForW(
													productIDs);

								}
								// avoid null lookups below
								if (allModifications == null) {
									allModifications = new HashMap<Long, ArrayList>();
								}

								for(Iterator it1 = a.iterator(); it1.hasNext(); )
								{
									
									wi = (WearerInventory) it1.next();
									// Each inventory is linked back to its employment. In
									// duplicate mode its quantities and ID are reset so that it is
									// inserted as new.
									wi.setWearerEmployment(we);
							    	if(getMode() == 4)
									{
										setValuesForDuplicateMode(wi);
									}
									key = wi.getProduct().getID();
									// A product missing from the server's answer gets null as its
									// modification groups.
									ArrayList modificationGroups = allModifications.get(key);
									wi.getProduct().setAllModificationGroups(modificationGroups);									
									
									// The "show all garments" button is enabled further down only
									// if at least one employment holds circulating or
									// free-of-charge stock.
									if(!showGarments && (wi.getCircInventory() > 0 || wi.getFreeOfChargerQty() > 0))
									{
										showGarments = true;										
									}
								}
							}
							// The key is the sequence number minus one as a string, so the
							// employment with sequence 1 is stored under "0". The lookup by
							// currentSeq relies on this offset.
							inventoryList.put( Integer.toString(we.getSequenceNumber()-1), a);
							// The same list is also handed to the table under the zero-based
							// index.
							wearerInventoryTable.addInventory(we.getSequenceNumber()-1, a);
							
							// Only employments with a function get standard inventories. A failure
							// to read them is ignored, and that employment then has no entry.
							if(we.getWearerFunction() != null)
							{
								ArrayList std = null;
								try
								{
									WearerFunction wef = we.getWearerFunction();
							    	std = wef.getDefaultInventories();
									stdInventoryList.put( Integer.toString(we.getSequenceNumber()-1), std);
								}
								catch(Exception ex) {}
							}	
						}
						catch(ServerArchipelException ex)
						{}
					}
	
					// load normally sets currentSeq. A value of -1 is turned into the first tab.
					if(currentSeq == -1) currentSeq = 0;
						// currentSeq indexes both inventoryList (keyed by the sequence number
						// minus one, as text) and employmentList. It is assumed to stay inside
						// employmentList; get() throws for an index past its end.
						if(inventoryList.containsKey(Integer.toString(currentSeq)) && employmentList.get(currentSeq) != null)
						{
							wearerInventoryTable.getTableModel().populate((ArrayList)inventoryList.get(Integer.toString(currentSeq)));
						}
						else
						{
							try
							{
							// Without a cached list the current employment's own inventories are
							// linked and shown. Any failure, for example an index past the end,
							// leaves an empty table.
							WearerEmployment wempl = (WearerEmployment) employmentList.get(currentSeq);
							  ArrayList a = wempl.getWearerInventories();
							  
							  if(a != null && a.size() > 0)
								{
									WearerInventory wi = null;
									for(Iterator it1 = a.iterator(); it1.hasNext(); )
									{										
										wi = (WearerInventory) it1.next();
										wi.setWearerEmployment(wempl);
										if(getMode() == 4)
										{
											setValuesForDuplicateMode(wi);
										}
									}
								}
								wearerInventoryTable.getTableModel().populate(a);
							}
							catch(Exception ex)
							{
								wearerInventoryTable.clearTable();								
							}
						}
					// The redisplay fields use the employment in the current tab. The switch below
					// only handles tabs 0 to 4.
					wearerInventoryTable.setRedisplayFields(customer,(WearerEmployment) employmentList.get(currentSeq));
					switch (currentSeq)
					{
					case 0: employmentPanel.setSelectedIndex(0);break;
					case 1: employmentPanel.setSelectedIndex(1);break;
					case 2: employmentPanel.setSelectedIndex(2);break;
					case 3: employmentPanel.setSelectedIndex(3);break;
					case 4: employmentPanel.setSelectedIndex(4);break;
					}
			}



			// The wearer number can be edited only at access level 0, and only in add or duplicate
			// mode or when no employment uses a garment dispenser.
			txtWearerNumber.setEnabled(getAccessLevel() == 0 && ((!hasGarmentDispenser) || getMode()==4 || getMode() == 1));
			// Applied after all panels are filled, because it reads each panel's wearer-uses
			// option and the inventory cache.
			actionDummyForPoolSelected(wearer.isDummyForPool());				
			
				// The panel of the current tab is set up for prices and the wizard, from the
				// employment at the same index.
				if(currentSeq == -1) currentSeq = 0;
				EmploymentPanel panel = (EmploymentPanel)	panels.get(currentSeq);
				// In add mode employmentList always holds the new employment. In other modes it
				// can be empty or null when the wearer has no employments; a null list would fail
				// here.
				if (employmentList.size() > 0)
				{
					WearerEmployment wem = (WearerEmployment)employmentList.get(currentSeq);
					panel.txtPrice.setParentPO(wem);
					// A saved employment (ID above 0) shows its prices in mode 2, an unsaved one
					// in mode 1.
					if(wem.getID() > 0)
					{
					panel.txtPrice.setMode(2);
					}
					else
					{
						panel.txtPrice.setMode(1);
					}
					
					// With a function, the wizard is offered unless the access level is 1 or all
					// standard products are already added. Without one, it is hidden.
					if(wem.getWearerFunction() != null)
					{
						wearerInventoryTable.setWearerFunctionID(wem.getWearerFunction().getID());
						if(getAccessLevel() == 1 )
						{
							wearerInventoryTable.btnWizard.setEnabled(false);
							wearerInventoryTable.setShowWizardButton(false);
						}
						else
						{
							if(enableWizard(currentSeq))
							{
								wearerInventoryTable.btnWizard.setEnabled(true);
								wearerInventoryTable.setShowWizardButton(true);
							}
							else
							{
								wearerInventoryTable.btnWizard.setEnabled(false);
								wearerInventoryTable.setShowWizardButton(false);
							}
						}
					}
					else
					{
						wearerInventoryTable.setWearerFunctionID(-1);
						wearerInventoryTable.btnWizard.setEnabled(false);
						wearerInventoryTable.setShowWizardButton(false);
					}
				}
			}
			
		// The show-all-garments button is enabled only when some loaded inventory has stock and
		// the form is not opened from a unique item.
		if(calledFromUniqueItem || !showGarments)
		{
			btnShowAllGarments.setEnabled(false);
		}
		else
		{
			btnShowAllGarments.setEnabled(true);
		}
			
			// The show-work-orders button is re-evaluated from the server count, overriding the
			// earlier setting.
			checkConditionsShowWorkOrders();
			// The table learns how many employments exist; a null list counts as 0.
			wearerInventoryTable.setNrEmployments(employmentList == null ? 0 : employmentList.size());
			
			// From a unique item with full access, the table becomes editable again.
			if(calledFromUniqueItem && getAccessLevel() == 0)
			{
				wearerInventoryTable.setAccessLevel(0);
			}
			
    			// Wearer Budget
				if(hasWearerGarmentsBudget)
				{
					if(customer.isWearerGarmentsBudget())
					{														
						btnBudgetInfo.setVisible(true);
						// F9 is bound to the budget action on key release. The action is stored
						// under its class name, and the same key is used to remove it.
						getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true), actionBudget.getClass().getName());
						getActionMap().put(actionBudget.getClass().getName(), actionBudget);
					}
					else
					{
						btnBudgetInfo.setVisible(false);
						// Without a budget only the action map entry is removed.
						getActionMap().remove(actionBudget.getClass().getName());						
					}
				}
			
			if(useBklInternet && useWearerWeb)
			{
				// The web-settings button is enabled only when it is visible, the customer orders
				// via internet, its internet options enable both portals, and at least one web
				// user of the customer is marked for wearer web. A server error leaves cio or the
				// user list null, which keeps the button disabled.
				CustomerInternetOptions cio = null;
				try
				{
					cio  = (CustomerInternetOptions)(Object)ProxyAppServer.getInstance().getCustomerMgr().getCustomerInternetOptionsForCustomer(customer.getID());
				}
				catch(Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				ArrayList<WEBUser> webUsers = null;
				try
				{
					webUsers = ProxyAppServer.getInstance().getApplicationAccessMgr().getWebUsersPerCustomer(customer.getID());
				}
				catch(Exception ex)
				{
					ExceptionHandler.handle(ex);
				}
				boolean hasUseForWearerWeb = false;
				if(webUsers != null)
				{
					for(WEBUser webUser: webUsers)
					{
						if(webUser.getUseForWearerWeb() == 1)
						{
							hasUseForWearerWeb = true;
						}
					}
				}
				btnWebSettings.setEnabled(btnWebSettings.isVisible() && customer.isInternetOrdering() && cio != null && cio.isGarmentsWebPortal() && cio.isWearerWebPortal() && hasUseForWearerWeb);
				// A converted password is copied into the password and then cleared. The wearer is
				// saved right away during loading, but only when the web settings button is
				// enabled.
				if(wearer.getConvertedPassword() != null && btnWebSettings.isEnabled())
				{
					wearer.setPassword(wearer.getConvertedPassword());
					wearer.setConvertedPassword(null);
					try
					{
						ProxyAppServer.getInstance().getGarmentMgr().updateWearerAndLocker(wearer, false, false);
					}
					catch(Exception ex)
					{
						ExceptionHandler.handle(ex);
					}			
				}
			}
			// Read back from the first panel, whichever tab is current.
			ePanel = (EmploymentPanel) panels.get(0);
			// The function ID of the first employment is stored, or -1 when none is selected. It
			// is used later to tell whether the function has changed.
			prevWearerFuncID = (((WearerFunction)ePanel.cmbWearerFunction.getSelectedItem()) != null ? ((WearerFunction)ePanel.cmbWearerFunction.getSelectedItem()).getID() : -1);
			mapobjtoscreen = false;
			// These initial values are compared later to detect changes. Null strings are stored
			// as "" and the gender as 1 for 'M' and 2 otherwise. In add mode they are not set
			// here.
			if( getMode() != 1 )
			{
				this.initialWearerNumber = wearer.getWearerNumber();
				this.initialWearerName = wearer.getFullName();
				this.initialFirstName = wearer.getFirstName();
				initialCustomerEmployeeNumber = wearer.getCustomerEmployeeNumber() == null ? "" : wearer.getCustomerEmployeeNumber();
				this.initialWearerSearchName = wearer.getSearchName();
				this.initialEmblemName = wearer.getEmblemName() == null ? "" : wearer.getEmblemName();
				this.initialDummyForPool = wearer.isDummyForPool();
				this.initialDateActive = wearer.getDateActive();
				this.initialDateInactive = wearer.getDateInactive();
				this.initialRemark = wearer.getRemark() == null ? "" : wearer.getRemark();
				this.initialWearerGender = wearer.getSex() == 'M' ? 1 : 2;
				this.initialEmployments = wearer.getWearerEmployments().size();
				prevAddMode = false;
			}
	}

	

	
	/**
	 * Resets the quantities of a copied inventory line so that it is inserted as a new record.
	 * 
	 * @param wi	garderobe artikel.
	 */
	private void setValuesForDuplicateMode(WearerInventory wi) 
	{
        // Circulation, free, COG and lease quantities all start at 0 on the copy, together with
        // delivered, returned and to-be-returned quantities and dispense credit.
        wi.setCircInventory(0);
        wi.setFreeOfChargerQty(0);
        wi.setCircInvCOG(0);
        wi.setCircInvLease(0);
		wi.setDeliveredQtyPerInventory(0);
		wi.setDispenseCredit(0);
        // Loss charge date and invoice line are cleared, so the copy carries no charge history.
        wi.setLossChargeDate(null);
        wi.setLossChargeInvoiceLine(null);
		wi.setQtyToBeReturnedDecreaseMax(0);
        wi.setQtyToBeReturnedReplacement(0);
		wi.setReturnedQty(0);
		// Swing suit status 2 becomes 1 on the copy; every other status is kept.
		if (wi.getSwingSuitStatus() == 2)
			wi.setSwingSuitStatus((short) 1);
		// ID -1 with flag 'I' makes the server insert the line.
		wi.setID(-1);
		wi.setDbFlag('I');
    }

	
	/**
	 * Compares the header fields with the initial snapshot and returns at the first difference. A
	 * null initial string skips that field. When the inactive date was moved to a real date, the
	 * method returns false without looking at the other fields.
	 */
	private boolean checkSomethingChanged() 
	{
		// only compare when the inactive date is unchanged or open-ended
		if (
			(ABSUtil.compareSQLDates(initialDateInactive, dfDateInactive.getSQLDate()) == 0) 
			||
			(ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), ABSUtil.getABSMaxDate()) == 0)
			)
		{
			// Example: a wearer number loaded as 120 and edited to 121 returns true at once,
			// before the names are compared.
			if(initialWearerNumber != txtWearerNumber.getValue())
				return true;
			else if(initialWearerName != null
				&& !initialWearerName.equals(txtFullName.getText()))
				return true;
			else if(initialFirstName != null
				&& !initialFirstName.equals(txtFirstName.getText()))
				return true;
			else if(initialCustomerEmployeeNumber != null
				&& !initialCustomerEmployeeNumber.equals(txtCustomerEmployeeNumber.getText() == null ? "" : txtCustomerEmployeeNumber.getText()))
				return true;
			else if(initialWearerSearchName != null
				&& !initialWearerSearchName.equals(txtSearchName.getText()))
				return true;
			else if(initialEmblemName != null
				&& !initialEmblemName.equals(txtEmblemName.getText() == null ? "" : txtEmblemName.getText()))
				return true;
			else if(initialDummyForPool != cbDummyForPool.isSelected())
				return true;
			else if(ABSUtil.compareSQLDates(initialDateActive, dfDateActive.getSQLDate()) != 0)
				return true;
			else if(initialRemark != null
				&& !initialRemark.equals(txtRemark.getText() == null ? "" : txtRemark.getText()))
				return true;
			else if(initialWearerGender != btnGroupSex.getSelectedValue())
				return true;
			else 
				return false;
		}
		else
			return false;
	}

	
	/**
	 * Compares one panel with the values recorded for it in mapObjectToScreen. An empty
	 * department, distribution point, cost center, dispenser or delivery point selection never
	 * counts as a change, while a cleared function, bank or locker does. The dispense credit text
	 * is parsed as an integer.
	 */
	private boolean checkSomethinChangedOnEmployment(WearerEmployment we, EmploymentPanel panel) 
	{
		// Example: a panel loaded with department ID 7 whose combo now shows department 9 returns
		// true without checking the rest.
		if(panel.cmbDepartment.getSelectedItem() != null
			&& panel.initialDepID != ((Department)panel.cmbDepartment.getSelectedItem()).getID())
			return true;
		else if(panel.cmbDistributionPoint.getSelectedItem() != null
			&& panel.initialDistributionPointID != ((DistributionPoint)panel.cmbDistributionPoint.getSelectedItem()).getID())
			return true;
		else if(panel.cmbCostCenter.getSelectedItem() != null
			&& panel.initialCostCenterID != ((CostCenter)panel.cmbCostCenter.getSelectedItem()).getID())
			return true;
		else if((panel.cmbWearerFunction.getSelectedItem() != null
			&& panel.initialWearerFunctionID != ((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getID())
			|| (panel.cmbWearerFunction.getSelectedItem() == null
			&& panel.initialWearerFunctionID != -1))
			return true;
		else if(panel.initialBank != null 
			&& !panel.initialBank.equals(panel.cmbBank.getSelectedItem()))
			return true;
		else if(panel.initialBank == null
			&& panel.cmbBank.getSelectedItem() != null)
			return true;
		else if(panel.initialLocker != null 
			&& !panel.initialLocker.equals(panel.cmbLocker.getSelectedItem()))
			return true;
		else if(panel.initialLocker == null
			&& panel.cmbLocker.getSelectedItem() != null)
			return true;
		else if(panel.cmbGarmentDispenser.getSelectedItem() != null
			&& panel.initialGarmentDispenserID != ((GarmentDispenser)panel.cmbGarmentDispenser.getSelectedItem()).getID())
			return true;
		else if(panel.initialDispencerCredit != Integer.parseInt(panel.txtDispenseCredit.getText()))
			return true;
		else if(panel.initialCardNumber != null
			&& !panel.initialCardNumber.equals(panel.txtCardNumber.getText() == null ? "" : panel.txtCardNumber.getText()))
			return true;
		else if(panel.cmbDeliveryPoint.getSelectedItem() != null
			&& panel.initialDeliveryPointID != ((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem()).getID())
			return true;
		else if(panel.initialWearerUses != panel.cmbWearerUses.getSelectedOption())
			return true;
		else if(hasEMBROIDERY && panel.btnEmbroideryLettering != null)
		{
			// Lettering lines are compared with a null button value read as "".
			if(panel.initialEmbroideryLettering1 != null 
				&& !panel.initialEmbroideryLettering1.equals(panel.btnEmbroideryLettering.getLetteringLine1() == null ? "" : panel.btnEmbroideryLettering.getLetteringLine1()))
				return true;
			else if(panel.initialEmbroideryLettering2 != null 
				&& !panel.initialEmbroideryLettering2.equals(panel.btnEmbroideryLettering.getLetteringLine2() == null ? "" : panel.btnEmbroideryLettering.getLetteringLine2()))
				return true;
			else if(panel.initialEmbroideryLettering3 != null 
				&& !panel.initialEmbroideryLettering3.equals(panel.btnEmbroideryLettering.getLetteringLine3() == null ? "" : panel.btnEmbroideryLettering.getLetteringLine3()))
				return true;
		}
		return false;
	}

	
	/**
	 * Returns the employments whose panel differs from its initial values, in employment order.
	 */
	private ArrayList changedEmployments() 
	{
		// Employments are collected in the order of the wearer's list, which mapScreenToObject
		// sets to employmentList.
		ArrayList changedEmployments = new ArrayList();
		ArrayList employments = wearer.getWearerEmployments();
		if (employments != null && employments.size() != 0) 
		{
			Iterator it = employments.iterator();
			int i = 0;
			while (it.hasNext()) 
			{
				// Relies on panels being in the same order as the wearer's employments; panel i
				// belongs to employment i, and fewer panels than employments throws.
				EmploymentPanel panel = (EmploymentPanel) panels.get(i);
				WearerEmployment we = (WearerEmployment) it.next();
				if (checkSomethinChangedOnEmployment(we, panel))
				changedEmployments.add(we);
				i++;
			}
		}
		return changedEmployments;
	}

	
	protected void checkConditionsShowWorkOrders() 
	{
		// Without a stock room the button keeps its current state and the server is not asked.
		if(!hasStockRoom) return;
		// nr stays 0 when the server call fails, which disables the button.
		long nr = 0;
		try
		{
			// Unsaved wearers (ID 0 or below) are not counted, so the button is disabled for them.
			if(wearer.getID() > 0)			
				nr = ProxyAppServer.getInstance().getGarmentMgr().countWorkOrdersOnWearer(wearer.getID());
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
		// Mode 4 and opening from a unique item always disable the button.
		if (nr > 0 && !calledFromUniqueItem && getMode() != 4)
			btnShowInsetOrders.setEnabled(true);
		else
			btnShowInsetOrders.setEnabled(false);
	}

		
	/**
	 * Copies the header into the wearer, each employment panel into its employment through
	 * mapEmployment, and the cached inventory lists into the employments. store, create and the
	 * show-garments actions set mapso around the call.
	 */
	protected void mapScreenToObject(PersistentObject po) 
	{
		
		// The screen is copied into the object only when mapso is set; otherwise the wearer and
		// employments stay as they are.
		if(!mapso)
			return;
		
        WearerEmployment wearerEmployment = (WearerEmployment)po;
        
        // Cleared first, so only dispenser panels mapped in this call can set it.
        garmentDispenserPanel = null;
        
        // A missing wearer is created so that mapping never meets null.
        if (wearer == null) 
        {
            wearer = new Wearer();
        }
        
        wearer.setWearerNumber(txtWearerNumber.getValue());
        wearer.setFullName(txtFullName.getText());
        wearer.setSearchName(txtSearchName.getText());
        wearer.setEmblemName(txtEmblemName.getText());
        wearer.setFirstName(txtFirstName.getText());
        wearer.setCustomerEmployeeNumber(txtCustomerEmployeeNumber.getText());
        wearer.setDummyForPool(cbDummyForPool.isSelected());
        wearer.setDateActive(dfDateActive.getSQLDate());
        wearer.setDateInactive(dfDateInactive.getSQLDate());
        wearer.setRemark(txtRemark.getText());
        // The wearer always takes the form's customer.
        wearer.setCustomer(customer);
        // Any value other than 1 is stored as 'F', including no selection.
        if (btnGroupSex.getSelectedValue() == 1)
            wearer.setSex('M');
        else
        	wearer.setSex('F');
        
        // The flag start date is kept only together with a flag.
        wearer.setFlag((Flag)cmbFlag.getSelectedItem());
        if (wearer.getFlag() != null)
			wearer.setFlagStartDate(dfFlagStartDate.getSQLDate());
		else
			wearer.setFlagStartDate(null);

        // Only name definition 1 lets the user choose the emblem option; otherwise 7 is stored.
        if (ssWearerNameDefinition == 1)
			wearer.setEmblemNameOption(cmbEmblemOption.getSelectedOption());
		else
			wearer.setEmblemNameOption(7);
        
        if(employmentList != null 
        	&& employmentList.size() > 0)
        { 
	        WearerEmployment we = new WearerEmployment();
	        int sequence = 1;
	        Iterator it = employmentList.iterator();
	        int index = 0;
	        while (it.hasNext()) 
	        {
	            we = (WearerEmployment) it.next();
	            // Sequence numbers are 1-based while panels, lockers and the inventory map are
	            // 0-based, so sequence 3 maps to index 2 and inventory key "2".
	            index = we.getSequenceNumber() - 1;
				// addLocker is true, so locker uses take their locker from lockerList as filled by
				// validateObject.
				mapEmployment(index, we, true);
				if(we.getID() < 0) // was nieuw?
				{
					ArrayList a = (ArrayList)inventoryList.get(Integer.toString(index));
					// Only new employments (negative ID) get their inventory lines forced to
					// insert; an empty or missing list is skipped, so an employment without
					// inventory keeps whatever it already had.
					if(a != null 
						&& a.size() > 0)
					{
						Iterator it1 = a.iterator();
						WearerInventory wi = null;
						while(it1.hasNext())
						{
							wi = (WearerInventory)it1.next();
							wi.setDbFlag('I');
						}
						
						we.setWearerInventories(a);
						// wi is the last line from the loop above; its employment's
						// product-conversion lines are merged into this employment and duplicates
						// removed, so repeated saves do not double them.
						if (wi.getWearerEmployment() != null 
							&& wi.getWearerEmployment().getWearerInventoriesForProductConversion() != null 
							&& wi.getWearerEmployment().getWearerInventoriesForProductConversion().size() > 0)
						{
							we.getWearerInventoriesForProductConversion().addAll(wi.getWearerEmployment().getWearerInventoriesForProductConversion());
							we.setWearerInventoriesForProductConversion(ABSUtil.removeDuplicates(we.getWearerInventoriesForProductConversion()));
						}
					}
				}
				else
				{
					// Existing employments take the cached list as is, which may be null when
					// nothing was loaded for this index.
					we.setWearerInventories((ArrayList)inventoryList.get(Integer.toString(index)));
				}
				sequence++;
			}
        }

		// From here the wearer holds employmentList itself.
		wearer.setWearerEmployments(employmentList);
		
        // password veld voor webwearer vullen
        if ((getMode() == 1) && (wearer.isWebWearer()) && (wearer.getPassword() == null || wearer.getPassword().equals(""))) 
        {
			// A new web wearer without a password gets the customer's default web-wearer password,
			// or an empty string when none is available. The form's customer is replaced by the
			// wearer's customer, which was set from it above.
			customer = wearer.getCustomer();
			CustomerInternetOptions cio = null;
			try 
			{
				cio = (CustomerInternetOptions)ProxyAppServer.getInstance().getCustomerMgr().getCustomerInternetOptionsForCustomer(customer.getID());
			}
			catch(Exception e)
			{
				ExceptionHandler.handle(e);
			}

			wearer.setPassword(cio != null ? (cio.getWebWearersPassword()!=null ? cio.getWebWearersPassword(): "" ): "");
		}
    }

    
    /**
     * Copies one panel, chosen by its 0-based index, into the employment and sets its sequence
     * number to index + 1.
     */
    public void mapEmployment(int index, WearerEmployment we, boolean addLocker) 
    {		
		// panels.get(index) must exist; index comes from the sequence number or from the selected
		// tab.
		EmploymentPanel panel = (EmploymentPanel) panels.get(index);
		// A delivery point is kept only for wearer-uses 3 and 4; other uses clear it.
		if(panel.cmbWearerUses.getSelectedOption() == 3
			|| panel.cmbWearerUses.getSelectedOption() == 4)
        	we.setDeliveryPoint((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem());
        else
            we.setDeliveryPoint(null);

		// The selected department is written into the distribution point object, so the
		// distribution point carries the department shown on screen.
		we.setDistributionPoint((DistributionPoint)panel.cmbDistributionPoint.getSelectedItem());
		if (we.getDistributionPoint() != null)
		{
			we.getDistributionPoint().setDepartment((Department)panel.cmbDepartment.getSelectedItem());
		}
		// The employment flag start date is kept only together with a flag.
		we.setFlag((Flag)panel.cmbFlagEmpl.getSelectedItem());
		if (we.getFlag() != null)
			we.setFlagStartDate(panel.dfFlagStartDate.getSQLDate());
		else
			we.setFlagStartDate(null);
			
        // With use 2 the selected dispenser, if any, gets the panel's delivery point; this panel
        // is remembered in garmentDispenserPanel.
        if(panel.cmbWearerUses.getSelectedOption() == 2)
        {
        	// Only with option 2 are dispenser, credit and card number copied. Other options keep
        	// the card number and credit already on the employment.
        	we.setGarmentDispenser((GarmentDispenser)panel.cmbGarmentDispenser.getSelectedItem());
        	we.setDispenseCredit(panel.txtDispenseCredit.getIntValue());
        	we.setCardNumber(panel.txtCardNumber.getText());
        	if (we.getGarmentDispenser() != null)
        		we.getGarmentDispenser().setDeliveryPoint((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem());
        	garmentDispenserPanel = panel;
        }
        else
        {
        	we.setGarmentDispenser(null);	
        }
        	
        if(panel.cmbWearerUses.getSelectedOption() == 4) // deliverypoint main customer
        	we.setMainCustDeliveryPoint((DeliveryPoint)panel.cmbMainCustDeliveryPoint.getSelectedItem());
        
        // Lockers apply only to uses 1 and 4 and when addLocker is set; every other path clears
        // both the locker and the external locker.
        if(addLocker 
        	&& (panel.cmbWearerUses.getSelectedOption() == 1
            || panel.cmbWearerUses.getSelectedOption() == 4))
		{
			if(lockerList.size() > 0)
			{
				// lockerList must hold an entry, possibly null, for each index once it is
				// non-empty, or get(index) throws.
				if(lockerList.get(index) != null)
				{
					// The resolved locker takes this panel's delivery point.
					we.setLocker((Locker)lockerList.get(index));
					we.getLocker().setDeliveryPoint((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem()); 
                    // For main customer type 3 with use 4, an external locker is built from the
                    // locker's dummy external ID.
                    if(customer.getMainCustomerType() == 3 
                        && panel.cmbWearerUses.getSelectedOption() == 4) 
                    {
                        we.setExternalLocker(new Locker(we.getLocker().getDummyExternalLockerID()));
                    }
				}
				else
				{
					we.setLocker(null);
					we.setExternalLocker(null);
				}
			}
			else
			{
				we.setLocker(null);
				we.setExternalLocker(null);
			}
		}
        else
        {
            we.setLocker(null);
            we.setExternalLocker(null);
        }
			
		// Example: index 2 gives sequence number 3.
		we.setSequenceNumber((short) (index+1));
		
		we.setWearer(wearer);
        // The function is copied even when none is selected, clearing the employment's function.
        we.setWearerFunction((WearerFunction)panel.cmbWearerFunction.getSelectedItem());
        
        // Prices come from the price field: all default prices and the actual price.
        we.setDefaultPrices(panel.txtPrice.getAllPrices());
        we.setActualPrice(panel.txtPrice.getPersistentObject());
        
		// Writes the wearer dates onto the shared wearer, so each mapped employment sets them
		// again to the same values.
		we.getWearer().setDateInactive(dfDateInactive.getSQLDate());
		we.getWearer().setDateActive(dfDateActive.getSQLDate());
		// Kept as -1 when no function is selected.
		prevWearerFuncID = panel.cmbWearerFunction.getSelectedItem() != null ? ((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getID() : -1;
		
		if (hasEMBROIDERY)
		{
			we.setEmbroideryLetteringLine1(panel.btnEmbroideryLettering.getLetteringLine1());
			we.setEmbroideryLetteringLine2(panel.btnEmbroideryLettering.getLetteringLine2());
			we.setEmbroideryLetteringLine3(panel.btnEmbroideryLettering.getLetteringLine3());
		}
		
        // Bank and locker are stored as plain strings.
        bankSelected = (String) panel.cmbBank.getSelectedItem();
        lockerSelected = (String) panel.cmbLocker.getSelectedItem();
	}

	
    /**
     * Reloads the customer with dispenser and locker-management data and derives the option flags
     * used by the panels and by validation. Null clears the display and every flag.
     */
    public void setCustomer(Customer customer)
    {
        // When the customer cannot be reloaded with dispenser and locker data, the given object is
        // used instead; the flags below are read from the given customer.
        if(customer != null)
        {
			try
			{
				this.customer = ProxyAppServer.getInstance().getCustomerMgr().loadCustomerGarmentDispenserAndLockerManagement(customer);
			}
			catch(Exception ex)
			{
				this.customer = customer;
			}
            // The display uses the customer passed in, not the reloaded one.
            txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName(), customer.isDisplayInactive());
            // Every derived flag is reset before being worked out again, so options of a previous
            // customer do not survive.
            useDispenserObligated = false;
            useGarmentDispenser = customer.isUsesGarmentDispenser();
            lockerManagement = customer.isLockerManagement();
            allowPrice = customer.getGarmentRentSpecification() == 3 
            	|| customer.getGarmentRentSpecification() == 5;
            useUnimat = false;
            useKannegiesserWithAdminNumber = false;
            if(useGarmentDispenser)
            {
            	// The obligated dispenser and the two charge-repairs variants are read only when
            	// the customer uses dispensers.
            	useDispenserObligated = customer.isUseDispenserObligated();
				// Charge-repairs 3 or 4 means Unimat; 2 with one no-prep-charge day means the
				// admin-number variant; both need a dispenser.
				useUnimat = customer.getChargeRepairs() >= 0 && (customer.getChargeRepairs() == 3 || customer.getChargeRepairs() == 4);
				useKannegiesserWithAdminNumber = customer.getChargeRepairs() == 2
					&& customer.getDaysNoPrepCharge() == 1;
            }
            
			lockerManagementObligated = false;
			if(lockerManagement)
			{
				// Obligated locker use is read from the reloaded customer, unlike the flags above.
				lockerManagementObligated = this.customer.isUseLockerObligated();
			}
			
			// The employee number is required only when the dispenser is used with Unimat or the
			// admin-number variant.
			txtCustomerEmployeeNumber.setNotNull(useGarmentDispenser && (useUnimat || useKannegiesserWithAdminNumber));

        	if (this.customer != null)
        	{
	        	// Cached department, cost center, function and delivery point lists are dropped
	        	// only when the customer ID changes, so the same customer reuses them.
	        	if (this.customer.getID() != prevCustomer)
	        	{
					dataDep = null;
					dataCC = null;
					dataWF = null;
					dataDelp = null;

					prevCustomer = this.customer.getID();
	        	}
        	}

        }
        else
        {
			txtCustomer.setText("");            
            useDispenserObligated = false;
            useGarmentDispenser = false;
            lockerManagement = false;
            allowPrice = false;
            lockerManagementObligated = false;
            useUnimat = false;
            useKannegiesserWithAdminNumber = false;
        }
    }

	/**
	 * Fetches the employment together with its wearer, sets currentSeq and the table's sequence,
	 * caches the function's standard inventories and applies the wearer's customer. It returns the
	 * employment, which callers in this form pass to setCurrentObject or mapObjectToScreen.
	 */
	@Override
	public PersistentObject load(long oID) throws Exception
	{
        long t = System.currentTimeMillis();
        WearerEmployment we = ProxyAppServer.getInstance().getGarmentMgr().getDetailWearerEmployment(oID);
        // Sequence 0 is treated like 1 so the current index is never negative.
        currentSeq = we.getSequenceNumber() - 1;
        if (currentSeq == -1)
        	currentSeq = 0;
        // The table keeps the same zero-based index as the form.
        wearerInventoryTable.setCurrentSequence(currentSeq);
        
        // selectedSeq is set only when opened from a WearerDialog and is otherwise left unchanged.
        if (getParentDataEntryForm() instanceof WearerDialog)
        	selectedSeq = ((WearerDialog)getParentDataEntryForm()).getTableModel().getIndexOf(we.getID());
        
        // The employment's wearer becomes the form's wearer, replacing any earlier one.
        wearer = we.getWearer();
		
		// The function is reloaded with inventories and prices only to keep its default
		// inventories for the wizard.
		if (we.getWearerFunction() != null)
		{
			WearerFunction wf = (WearerFunction)ProxyAppServer.getInstance().getGarmentMgr().getWearerFunctionInventoryAndPrice(we.getWearerFunction().getID());
			setStandardInventoriesList(wf.getDefaultInventories());
		}
		
		t = System.currentTimeMillis();
		try
		{
			// setCustomer clears the cached combo data when the customer changes, before
			// mapObjectToScreen reads it.
			if (wearer.getCustomer() != null)
			{
				setCustomer(wearer.getCustomer());
			}
		}
		catch(ClassCastException e)
		{
			// A ClassCastException is only printed, and loading goes on.
			e.printStackTrace();
		}
		
		// enable/disable buttons depending on the inactive date
		if (!calledFromUniqueItem)
		{
			// Assumes the wearer always has an inactive date; an open-ended wearer carries the
			// maximum date.
			if(wearer.getDateInactive().before(currentDate))
				enableButtonsForDateInactive(false);
			else
				enableButtonsForDateInactive(true);
		}
		
		// The loaded employment is returned unchanged; the form is filled later from its wearer.
		return we;
	}

    
    /**
     * Saves an existing wearer. It maps the screen, works out the flags the server needs
     * (dispenser change, quit or reactivate, reservation removal, locker release) and calls
     * updateWearerAndLocker. setMyObject then resets the current object and the caches.
     */
    public void store() throws Exception
    {
        // The mapso flag is set only while the screen is written into the object and is cleared
        // straight after, so it covers that single call.
        mapso = true;
        mapScreenToObject(this.getCurrentObject());
        mapso = false;
        // Empty when no dispenser panel exists or it has no function, so a stored function code
        // always differs from "".
        String wf = "";
        if ((garmentDispenserPanel != null) && (garmentDispenserPanel.cmbWearerFunction.getSelectedItem() != null))
        {
            wf = ((WearerFunction)(garmentDispenserPanel.cmbWearerFunction.getSelectedItem())).getCode();
        }

        // Flags a change the garment dispenser needs to know about when any field it uses differs
        // from the value saved when the record was loaded. A null saved value counts as a change
        // only when the new value is not empty; a saved department of 0 or a saved credit of -1
        // means there is no saved value to compare against.
        if ((garmentDispenserPanel != null) && 
            (!wearer.getFullName().equals(prevName) || 
             (prevFirstName == null && !wearer.getFirstName().equals("")) ||
             (prevFirstName != null && !wearer.getFirstName().equals(prevFirstName)) ||
             ABSUtil.compareSQLDates(prevDateInactive, wearer.getDateInactive()) != 0 ||
             (prevCardNumber == null && !garmentDispenserPanel.txtCardNumber.getText().equals("")) ||
             (prevCardNumber != null && !prevCardNumber.equals(garmentDispenserPanel.txtCardNumber.getText())) ||
             (prevDeptNumber != 0 && prevDeptNumber !=  ((Department)garmentDispenserPanel.cmbDepartment.getSelectedItem()).getNumber()) || 
             (prevWearerFunction != null && !prevWearerFunction.equals(wf)) ||
             (prevDispenseCredit != -1)&& prevDispenseCredit != garmentDispenserPanel.txtDispenseCredit.getIntValue()||
             (wearer.getPrevCustomerEmployeeNumber() == null && !wearer.getCustomerEmployeeNumber().equals("")) ||
             (wearer.getPrevCustomerEmployeeNumber() != null && !wearer.getPrevCustomerEmployeeNumber().equals(wearer.getCustomerEmployeeNumber())) ||
             (prevWearerSex != wearer.getSex())))
        {
            // Example: a dispenser wearer whose card number changes from "123" to "124" gets
            // setChangeWearerGD(true).
            wearer.setChangeWearerGD(true);
        }
        else
        {
            wearer.setChangeWearerGD(false);
        }

        // Stays false unless the user agrees below.
        boolean releaseLockers = false;
        // The max date stands for "never inactive", so moving from it to a real date means the
        // wearer quits, and moving back to it means the wearer is reactivated. Moving from one
        // real date to another counts as neither.
        if (ABSUtil.compareSQLDates(prevDateInactive, wearer.getDateInactive())!=0)
        {
            // Example: a wearer whose inactive date was the max date and is now the end of next
            // month gets QUIT.
            wearer.setChangeDateInactive(true);
            if (ABSUtil.compareSQLDates(prevDateInactive, ABSUtil.getABSMaxDate())==0 &&
                ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate())!=0)
            {
                wearer.setActivateAction(Wearer.ActivateAction.QUIT);
            }
            else if (ABSUtil.compareSQLDates(prevDateInactive, ABSUtil.getABSMaxDate())!=0 &&
                     ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate())==0)
            {
                wearer.setActivateAction(Wearer.ActivateAction.REACTIVATE);
            }
            else
            {
                wearer.setActivateAction(Wearer.ActivateAction.NONE);
            }

            // Set when the saved inactive date was already past and the new one is today or later.
            if (ABSUtil.compareSQLDates(prevDateInactive, currentDate) < 0 && 
                ABSUtil.compareSQLDates(wearer.getDateInactive(), currentDate) >= 0)
            {
                // Example: an inactive date that lay last week and now lies next year sets the
                // flag; moving it from next month to next year does not.
                wearer.setRemoveResValueFromUI(true);
            }
            else
            {
                wearer.setRemoveResValueFromUI(false);
            }

            // Lockers are released only if the wearer gets a real inactive date, holds lockers
            // (external lockers count only for customer type 3) and the user confirms.
            if (ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) != 0
                && (areLockersAttached() || ((customer.getMainCustomerType() == 3) && areExternalLockersAttached())))
            {
                // Answering No keeps the lockers, and the wearer is still saved with its new date.
                if (JOptionPane.showConfirmDialog(
                                                  this, 
                                                  res.getString("msgReleaseLockers"), 
                                                  res.getString("msgQuestion"), 
                                                  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    releaseLockers = true;
                }
            }
        }

        // Lockers that are kept keep the employment; any employment that has both a locker and a
        // delivery point loses its delivery point, so the locker is used.
        if (!releaseLockers)
        {
            // Applied to the wearer's employments, which mapScreenToObject has just set to
            // employmentList.
            ArrayList wearerEmployments = wearer.getWearerEmployments();
            if ( null != wearerEmployments && wearerEmployments.size() > 0)
            {
                Iterator it = wearerEmployments.iterator();
                while (it.hasNext())
                {
                    WearerEmployment we = (WearerEmployment)it.next();
                    if (we.getDeliveryPoint() != null && we.getLocker() != null)
                    {
                        we.setDeliveryPoint(null);
                    }
                }
            }
        }
                
        // Web settings must be copied into the wearer before it is sent to the server.
        updateWearerWebSettings();
        // cancelWorkOrders comes from the inactivate dialog in validateObject, releaseLockers from
        // the question above.
        ProxyAppServer.getInstance().getGarmentMgr().updateWearerAndLocker(wearer, cancelWorkOrders, releaseLockers);
        // Afterwards the current object is the saved employment at currentSeq, and the
        // per-employment caches are empty.
        this.setMyObject();
    }

    /**
     * Inserts the wearer with all its employments. In duplicate mode the copied tree is flagged
     * for insert; then the locker and delivery point rule is applied, web settings are copied, the
     * server returns the new ID, and the employments are reloaded from the server.
     */
    public void create() throws Exception
    {
        // mapso is set only for the mapping call, as in store.
        mapso = true;
        PersistentObject po = this.getCurrentObject();
        mapScreenToObject(po);
        mapso = false;
        // In mode 4 the wearer's employment tree is sent as a new record: every employment,
        // inventory and default price is flagged 'I', and each employment id is reset to -1.
        if (this.getMode() == 4)
        {
            ArrayList ae = wearer.getWearerEmployments();
            ArrayList ai = null;
            ArrayList pr = null;
            Iterator itae = ae.iterator();
            WearerEmployment we1 = null;
            while (itae.hasNext())
            {
                we1 = (WearerEmployment) itae.next();
                we1.setDbFlag('I');
                // The id is reset here; the server fallback below looks up the employment by the
                // id saved before the reset.
                long prevEmplID = we1.getID();
                we1.setID(-1L);
                // Inventories loaded with the employment are flagged together with their default
                // prices.
                ai = we1.getWearerInventories();
                if (null != ai && ai.size() > 0)
                {
                    Iterator iti = ai.iterator();
                    WearerInventory wii = null;
                    while (iti.hasNext())
                    {
                        wii = (WearerInventory) iti.next();
                        wii.setDbFlag('I');
                        pr = wii.getDefaultPrices();
                        if (null != pr && pr.size() > 0)
                        {
                            Iterator itp = pr.iterator();
                            WearerInvPrice wip = null;
                            while (itp.hasNext())
                            {
                                wip = (WearerInvPrice) itp.next();
                                wip.setDbFlag('I');
                            }
                        }
                    }
                }
                else
                {
                    // inventories not loaded: fetch them from the server
                    try
                    {
                        WearerEmployment wempl = (WearerEmployment) ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment(prevEmplID);
                        ArrayList a = wempl.getWearerInventories();
                        if (null != a && a.size() > 0)
                        {
                            WearerInventory wi = null;
                            Iterator it1 = a.iterator();
                            while (it1.hasNext())
                            {
                                wi = (WearerInventory) it1.next();
                                wi.setDbFlag('I');
                                // Inventories fetched from the server point at the server's
                                // employment object, not at the one being inserted, until the link
                                // is set here.
                                wi.setWearerEmployment(wempl);
                                pr = wi.getDefaultPrices();
                                if (null != pr && pr.size() > 0)
                                {
                                    Iterator itp = pr.iterator();
                                    WearerInvPrice wip = null;
                                    while (itp.hasNext())
                                    {
                                        wip = (WearerInvPrice) itp.next();
                                        wip.setDbFlag('I');
                                    }
                                }
                            }
                            // Only a non-empty server list replaces the employment's inventories.
                            // A failed lookup is swallowed and the employment goes to the server
                            // without inventory lines.
                            we1.setWearerInventories(a);
                        }
                    }
                    catch (Exception e) {}
                }
            }
        }

        // Same rule as in store: when an employment has a locker, its delivery point is dropped.
        ArrayList a = wearer.getWearerEmployments();
        if (null != a && a.size() > 0)
        {
            Iterator it = a.iterator();
            while (it.hasNext())
            {
                WearerEmployment we = (WearerEmployment)it.next();
                if (we.getDeliveryPoint() != null && we.getLocker() != null)
                {
                    we.setDeliveryPoint(null);
                }
            }
        }
                
        updateWearerWebSettings();
        // The server returns the new wearer ID, which is stored on the wearer before the
        // employments are reloaded.
        long id = ProxyAppServer.getInstance().getGarmentMgr().addWearerAndLocker(wearer);
        wearer.setID(id);

        //synchronize the employment list
        SelectionCriteria sc = new SelectionCriteria();
        // Loads the employments the server now holds for the new id, so the editor keeps working
        // with stored rows rather than the local copies just sent.
        sc.addCondition("wearer_id", 1, Long.valueOf(id), 9);
        // Replaces the local list, so the caches keyed by index no longer match object identity
        // with the new employments.
        employmentList = ProxyAppServer.getInstance().getGarmentMgr().getAllWearerEmployments(sc);

        if (null != employmentList && employmentList.size() > 0)
        {
            Iterator it = employmentList.iterator();
            WearerEmployment we = new WearerEmployment();
            while (it.hasNext())
            {
                we = (WearerEmployment) it.next();
                we.setWearer(wearer);
                // Reloaded employments are marked 'U', so a later store updates them.
                we.setDbFlag('U');
                // Each pass overwrites the current object's id, so it ends up with the id of the
                // last employment in the list; an empty list leaves it unchanged.
                po.setID(we.getID());
            }
            wearer.setWearerEmployments(employmentList);
        }
        ((WearerEmployment) po).setWearer(wearer);
    }

    public void remove() throws Exception
    {
        // Deletes the wearer on the server by its ID, then resets the current object and caches.
        ProxyAppServer.getInstance().getGarmentMgr().genericDelete(wearer.getID(), Wearer.class);
        this.setMyObject();
    }

    /**
     * Copies the web-portal dialog values into the wearer. Nothing is changed if the dialog was
     * never created.
     */
    private void updateWearerWebSettings()
    {
        // Both the dialog and its portal checkbox must exist. Otherwise every web field of the
        // wearer stays as loaded.
        if ((dialogWebSettings != null) && (dialogWebSettings.cbWearerWebPortal != null))
        {
             if (dialogWebSettings.cbWearerWebPortal.isSelected())
            {
                // Email status 1 means the wearer uses the portal, 0 means it does not.
                wearer.setEmailStatus(1L);
            }
            else
            {
                wearer.setEmailStatus(0L);
            }
            wearer.setEmailAddress(dialogWebSettings.emailAddressPanel.getEmailAddress().trim());
            try
            {
                // If encryption throws, the error is dropped and the stored password stays as it
                // was.
                wearer.setPassword(ABSCripto.encryptPassword(dialogWebSettings.txtPassword.getText()));
            }
            catch (Exception ex) {}
            // The web-wearer flag follows the same checkbox as the email status.
            wearer.setWebWearer(dialogWebSettings.cbWearerWebPortal.isSelected());           
            if ((Language)dialogWebSettings.cmbLanguage.getSelectedItem() != null)
            {
                wearer.setLanguageID(((Language)dialogWebSettings.cmbLanguage.getSelectedItem()).getID());
            }
            else
            {
                // 0 means no language is selected.
                wearer.setLanguageID(0L);
            }
            // The combo's text is turned into the stored value by the dialog.
            wearer.setAllowOrderingViaWeb(dialogWebSettings.getAllowOrderingViaWebValue((String)dialogWebSettings.cmbAllowOrderingViaWeb.getSelectedItem()));
            // Credentials are emailed only for portal wearers whose login-credentials box is not
            // ticked, and only after the user answers yes; a send failure is shown in a dialog and
            // does not stop the save.
            if ((dialogWebSettings.cbWearerWebPortal.isSelected()) && (!dialogWebSettings.cbLoginCredentials.isSelected()))
            {
                if (0 == JOptionPane.showConfirmDialog(this, 
                                                       res.getString("msgSendCredentialsEmail"), 
                                                       res.getString("msgQuestion"), 
                                                       JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE))
                {
                    ArrayList wearers = new ArrayList();
                    wearers.add(wearer);
                    try
                    {
                        ProxyAppServer.getInstance().getGarmentMgr().sendEmailWearerCredentials(wearers);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
                    }
                }
            }
        }
    }

    
    /**
     * Marks the inactive-date field red when that date is already past; a null date or today's
     * date leaves it white.
     */
    public void checkDateInactive()
    {
        // Compares against a fresh current time, not against currentDate.
        if ((wearer.getDateInactive() != null) && 
            (ABSUtil.compareSQLDates(new Date(System.currentTimeMillis()), wearer.getDateInactive()) > 0))
        {
            dfDateInactive.setBackground(ABSStyleProperties.NEW_RED_COLOR);
        }
        else
        {
            dfDateInactive.setBackground(Color.white);
        }
    }

    /**
     * Thin Swing actions that forward to the form's action methods. initialize binds them to the
     * buttons and, where registered, to function keys.
     */
    private class ActionBuyOutLease
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionBuyOutLease();
        }

    }

    /**
     * Forwards to actionShowWorkOrders; bound to F6 with the stock-room module.
     */
    private class ActionShowWorkOrders
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionShowWorkOrders();
        }

    }

    /**
     * Forwards to actionGenerateWorkOrders; bound to F7 with the stock-room module.
     */
    private class ActionGenerateWorkOrders
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionGenerateWorkOrders();
        }

    }

    /**
     * Forwards to actionShowGarments; bound to F4.
     */
    private class ActionShowGarments
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionShowGarments();
        }

    }

    /**
     * Forwards to actionShowAllGarments; bound to F3.
     */
    private class ActionShowAllGarments
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionShowAllGarments();
        }

    }

    /**
     * Forwards to actionWebSettings; only a click on its button triggers it.
     */
    private class ActionWebSettings
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionWebSettings();
        }

    }

    /**
     * Forwards to actionBudgetInfo; mapObjectToScreen also binds it to F9 for budget customers.
     */
    private class ActionBudgetInfo
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionBudgetInfo();
        }

    }

    /**
     * Builds the whole form: the header grid, five employment panels with the first one as a tab,
     * the inventory table and the south button bar. It depends on res and on the settings and
     * module flags read by jbInit, such as the name definition, budget and web modules.
     */
    protected void initialize()
    {
        // A failed module lookup silently counts as no embroidery module, so the form still opens.
        try {
            hasEMBROIDERY = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EMBROIDERYLETTERING");
        } catch(Exception ex) {
            hasEMBROIDERY = false;
        }
        // Defaults to false if the lookup fails; the failure is reported but the form keeps
        // building.
        boolean hasLCTTRANSACTIONS = false;
        try {
            hasLCTTRANSACTIONS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LCTTRANSACTIONS");
        } catch(Exception ex) {
            ExceptionHandler.handle(ex);
        }
        // Root panel: header at the north, tabs and table in the center, buttons at the south.
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblCustomer.setLabelFor(txtCustomer);
        JLabel lblWearerNumber = new JLabel();
        lblWearerNumber.setText(res.getString("lblWearerNumber_Text"));
        txtWearerNumber = new JABSNumberTextField();
        txtWearerNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // Wearer numbers allow 15 digits with the transaction module and 12 without; the width is
        // fixed when the form is built.
        txtWearerNumber.setNoOfChars(hasLCTTRANSACTIONS ? 15 : 12);
        // The wearer number is required and must be positive; validateObject also rejects 0
        // explicitly.
        txtWearerNumber.setNotNull(true);
        txtWearerNumber.setPositive(true);
        lblWearerNumber.setLabelFor(txtWearerNumber);
        txtWearerNumber.addFocusListener(new JWearer$1(this));
        txtWearerNumber.addKeyListener(new JWearer$2(this));
        txtWearerNumber.addActionListener(new JWearer$3(this));
        JLabel lblCustomerEmployeeNumber = new JLabel();
        lblCustomerEmployeeNumber.setText(res.getString("lblCustomerEmployeeNumber_Text"));
        txtCustomerEmployeeNumber = new JABSStringTextField();
        txtCustomerEmployeeNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtCustomerEmployeeNumber.setNoOfChars(10);
        lblCustomerEmployeeNumber.setLabelFor(txtCustomerEmployeeNumber);
        JLabel lblFullName = new JLabel();
        lblFullName.setText(res.getString("lblFullName_Text"));
        txtFullName = new JABSStringTextField();
        txtFullName.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        // Required, at most 40 characters.
        txtFullName.setNotNull(true);
        txtFullName.setNoOfChars(40);
        txtFullName.getDocument().addDocumentListener(new JWearer$4(this));
        lblFullName.setLabelFor(txtFullName);
        JLabel lblSearchName = new JLabel();
        lblSearchName.setText(res.getString("lblSearchName_Text"));
        txtSearchName = new JABSStringTextField();
        txtSearchName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtSearchName.setNotNull(true);
        txtSearchName.setNoOfChars(20);
        txtSearchName.setUppercase(true);
        lblSearchName.setLabelFor(txtSearchName);
        JLabel lblEmblemName = new JLabel();
        lblEmblemName.setText(res.getString("lblEmblemName_Text"));
        txtEmblemName = new JABSStringTextField();
        txtEmblemName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtEmblemName.setNoOfChars(40);
        lblEmblemName.setLabelFor(txtEmblemName);
        JLabel lblFirstName = new JLabel();
        lblFirstName.setText(res.getString("lblFirstName_Text"));
        txtFirstName = new JABSStringTextField();
        txtFirstName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // At most 24 characters.
        txtFirstName.setNoOfChars(24);
        txtFirstName.getDocument().addDocumentListener(new JWearer$5(this));
        lblFirstName.setLabelFor(txtFirstName);
        JLabel lblDateActive = new JLabel();
        lblDateActive.setText(res.getString("lblDateActive_Text"));
        dfDateActive = new JABSDateField();
        // Both dates are required, so validateObject can always compare them.
        dfDateActive.setNotNull(true);
        lblDateActive.setLabelFor(dfDateActive);
        dfDateActive.addDateChangeListener(new JWearer$6(this));
        JLabel lblDateInactive = new JLabel();
        lblDateInactive.setText(res.getString("lblDateInactive_Text"));
        dfDateInactive = new JABSDateField();
        dfDateInactive.setNotNull(true);
        // Marks this as the end of a date range, paired with the active date above it.
        dfDateInactive.setEndDateField();
        lblDateInactive.setLabelFor(dfDateInactive);
        dfDateInactive.addDateChangeListener(new JWearer$7(this));
        // The group is built by SexRBBtnGroup; buttons 1 and 2 are placed separately in column 8.
        btnGroupSex = (new SexRBBtnGroup(this)).createABSRBBtnGroup();
        cbDummyForPool = new JABSCheckBox();
        cbDummyForPool.setText(res.getString("cbDummyForPool_Text"));
        cbDummyForPool.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cbDummyForPool.addActionListener(new JWearer$8(this));
        JLabel lblFlag = new JLabel();
        lblFlag.setText(res.getString("lblFlag_Text"));
        this.cmbFlag = FlagComboBox.createComboBox();
        // The flag choices are loaded from the "Wearer" list before the listener is attached, so
        // loading does not fire it.
        this.cmbFlag.refresh(1, "Wearer", true);
        this.cmbFlag.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.cmbFlag.addActionListener(new JWearer$9(this));
        lblFlag.setLabelFor(this.cmbFlag);
        dfFlagStartDate = new JABSDateField();
        // The flag start date begins empty, and disableFlag() runs straight after so it cannot be
        // edited until a flag is chosen.
        dfFlagStartDate.setDate(null);
        disableFlag();
        JLabel lblRemark = new JLabel();
        lblRemark.setText(res.getString("lblRemark_Text"));
        txtRemark = new JWearer$10(this, this);
        txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        // Remarks are limited to 300 characters.
        txtRemark.setNoOfCharsMax(300);
        lblRemark.setLabelFor(txtRemark);
        lblLastName = new JABSLabel();
        lblLastName.setText(res.getString("lblLastName"));
        // This label stands for txtFullName, which acts as the last-name field in the split-name
        // layout.
        lblLastName.setLabelFor(txtFullName);
        JABSLabel lblEmblemOption = new JABSLabel();
        lblEmblemOption.setText(res.getString("lblEmblemOption"));
        // Emblem options are numbered; calculateEmblem handles 1 to 7.
        cmbEmblemOption = (new EmblemOptionComboModel()).createComboBox();
        cmbEmblemOption.addItemListener(new JWearer$11(this));
        lblEmblemOption.setLabelFor(cmbEmblemOption);
        JABSLabel lblPreview = new JABSLabel();
        lblPreview.setText(res.getString("lblPreview"));
        ABSGridBagPanel wearerPanel = new ABSGridBagPanel();
        // Arguments are row, column, width, height and fill; fill 2 is
        // GridBagConstraints.HORIZONTAL.
        wearerPanel.addFilledComponent(lblCustomer, 1, 1, 1, 1, 2);
        wearerPanel.addFilledComponent(txtCustomer, 1, 2, 3, 1, 2);
        wearerPanel.addFilledComponent(lblWearerNumber, 2, 1, 1, 1, 2);
        wearerPanel.addFilledComponent(txtWearerNumber, 2, 2, 1, 1, 2);
        wearerPanel.addFilledComponent(lblCustomerEmployeeNumber, 2, 3, 1, 1, 2);
        wearerPanel.addFilledComponent(txtCustomerEmployeeNumber, 2, 4, 1, 1, 2);
        // Definition 0 shows one full-name field with a free emblem name; any other value shows
        // first and last name side by side, plus the emblem option combo and a preview. Both
        // layouts add the same text fields, so the code that reads them does not depend on the
        // layout.
        if(ssWearerNameDefinition == 0) {
            wearerPanel.addFilledComponent(lblFullName, 3, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtFullName, 3, 2, 3, 1, 2);
            wearerPanel.addFilledComponent(lblSearchName, 4, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtSearchName, 4, 2, 2, 1, 2);
            wearerPanel.addFilledComponent(lblEmblemName, 5, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtEmblemName, 5, 2, 2, 1, 2);
            // In the single-name layout the first name sits below its label in column 4, next to
            // the search and emblem rows.
            wearerPanel.addFilledComponent(lblFirstName, 4, 4, 1, 1, 2);
            wearerPanel.addFilledComponent(txtFirstName, 5, 4, 1, 1, 2);
        } else {
            wearerPanel.addFilledComponent(lblFirstName, 3, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtFirstName, 3, 2, 1, 1, 2);
            wearerPanel.addFilledComponent(lblLastName, 3, 3, 1, 1, 2);
            wearerPanel.addFilledComponent(txtFullName, 3, 4, 1, 1, 2);
            wearerPanel.addFilledComponent(lblSearchName, 4, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtSearchName, 4, 2, 3, 1, 2);
            wearerPanel.addFilledComponent(lblEmblemOption, 5, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(cmbEmblemOption, 5, 2, 3, 1, 2);
            wearerPanel.addFilledComponent(lblPreview, 6, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtEmblemName, 6, 2, 3, 1, 2);
        }
        // Columns 5 to 8 are shared by both layouts, so rows 1 to 5 there must stay clear of the
        // name fields placed in columns 1 to 4.
        wearerPanel.addFilledComponent(lblDateActive, 1, 5, 1, 1, 2);
        wearerPanel.addComponent(dfDateActive, 1, 6, 1, 1);
        wearerPanel.addComponent(lblDateInactive, 2, 5, 1, 1);
        wearerPanel.addComponent(dfDateInactive, 2, 6, 1, 1);
        wearerPanel.addFilledComponent(btnGroupSex.getRBButton(1), 1, 8, 1, 1, 2);
        wearerPanel.addFilledComponent(btnGroupSex.getRBButton(2), 2, 8, 1, 1, 2);
        wearerPanel.addFilledComponent(cbDummyForPool, 3, 6, 3, 1, 2);
        wearerPanel.addFilledComponent(lblFlag, 4, 5, 1, 1, 2);
        wearerPanel.addFilledComponent(this.cmbFlag, 4, 6, 2, 1, 2);
        wearerPanel.addComponent(dfFlagStartDate, 4, 8, 1, 1);
        wearerPanel.addFilledComponent(lblRemark, 5, 5, 1, 1, 2);
        wearerPanel.addFilledComponent(txtRemark, 5, 6, 3, 1, 2);
        // The header grid goes to the north of the root panel.
        panel.add(wearerPanel, "North");
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        // Five employment panels are created up front, numbered 0 to 4, but only the first is
        // shown as a tab; the rest stay in this list until they are needed.
        panels = new ArrayList(5);
        removedPanels = new ArrayList(5);
        EmploymentPanel ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(0);
        panels.add(ePanel);
        ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(1);
        panels.add(ePanel);
        ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(2);
        panels.add(ePanel);
        ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(3);
        panels.add(ePanel);
        ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(4);
        panels.add(ePanel);
        employmentPanel = new JTabbedPane();
        // `no` is the 1-based count of visible employment tabs, so panels.get(no - 1) is the panel
        // for the last visible tab.
        no = 1;
        employmentPanel.addTab(res.getString("Employment_1"), (EmploymentPanel)panels.get(no - 1));
        // The per-employment caches start empty with room for five entries, one per possible tab.
        emplID = new ArrayList(5);
        employmentList = new ArrayList(5);
        inventoryList = new HashMap(5);
        stdInventoryList = new HashMap(5);
        lockerList = new ArrayList(5);
        // The change listener is added after the first tab, so adding that tab fires no change
        // event.
        employmentPanel.addChangeListener(new JWearer$12(this));
        centerPanel.add(employmentPanel, "North");
        // The table is created with this form as owner; a listener on its model reacts to table
        // changes.
        wearerInventoryTable = new JWearer$13(this, this);
        wearerInventoryTable.getTableModel().addTableModelListener(new JWearer$14(this));
        centerPanel.add(wearerInventoryTable, "Center");
        panel.add(centerPanel, "Center");
        // FlowLayout(0) aligns the buttons to the left.
        southPanel = new JPanel();
        southPanel.setLayout(new FlowLayout(0));
        // If the stock-room module lookup fails, hasStockRoom keeps its earlier value, which is
        // false unless it was set before; the work-order buttons follow that value.
        try {
            hasStockRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }
        btnShowAllGarments = new JABSButton();
        // Key code 114 is F3; the caption shows the key name and the input map binds it, so the
        // shortcut works anywhere in the focused window (input map 2 is WHEN_IN_FOCUSED_WINDOW).
        btnShowAllGarments.setText(KeyEvent.getKeyText(114) + ": " + res.getString("btnShowAllGarments_Text"));
        AbstractAction action = new ActionShowAllGarments();
        // Bound on key release (the third argument is true), so holding the key does not repeat
        // the action. The action's class name serves as the shared key in the input and action
        // maps.
        btnShowAllGarments.getInputMap(2).put(KeyStroke.getKeyStroke(114, 0, true), action.getClass().getName());
        btnShowAllGarments.getActionMap().put(action.getClass().getName(), action);
        btnShowAllGarments.addActionListener(action);
        southPanel.add(btnShowAllGarments);
        btnShowGarments = new JABSButton();
        // Key code 115 is F4; binding and caption follow the same pattern as for F3.
        btnShowGarments.setText(KeyEvent.getKeyText(115) + ": " + res.getString("btnShowGarments_Text"));
        action = new ActionShowGarments();
        btnShowGarments.getInputMap(2).put(KeyStroke.getKeyStroke(115, 0, true), action.getClass().getName());
        btnShowGarments.getActionMap().put(action.getClass().getName(), action);
        btnShowGarments.addActionListener(action);
        southPanel.add(btnShowGarments);
        // These buttons are always created so the fields are never null, but they are added and
        // bound only with the stock-room module; F6 and F7 stay inactive without it.
        btnShowInsetOrders = new JABSButton();
        if(hasStockRoom) {
            btnShowInsetOrders.setText(KeyEvent.getKeyText(117) + ": " + res.getString("btnShowInsetOrders_Text"));
            action = new ActionShowWorkOrders();
            btnShowInsetOrders.getInputMap(2).put(KeyStroke.getKeyStroke(117, 0, true), action.getClass().getName());
            btnShowInsetOrders.getActionMap().put(action.getClass().getName(), action);
            btnShowInsetOrders.addActionListener(action);
            southPanel.add(btnShowInsetOrders);
        }
        btnGenerateInsetOrder = new JABSButton();
        if(hasStockRoom) {
            action = new ActionGenerateWorkOrders();
            btnGenerateInsetOrder.setText(KeyEvent.getKeyText(118) + ": " + res.getString("btnGenerateInsetOrder_Text"));
            btnGenerateInsetOrder.getInputMap(2).put(KeyStroke.getKeyStroke(118, 0, true), action.getClass().getName());
            btnGenerateInsetOrder.getActionMap().put(action.getClass().getName(), action);
            btnGenerateInsetOrder.addActionListener(action);
            southPanel.add(btnGenerateInsetOrder);
        }
        // Both values default to false, so a failed lookup hides the buy-out button; in that case
        // btnBuyOutLease stays null.
        boolean settingBill5Lease = false;
        boolean enableLeaseBuyBack = false;
        try {
            settingBill5Lease = ProxyAppServer.getInstance().getBooleanSettingValue("BILL5LEASE");
            enableLeaseBuyBack = ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().isEnableLeaseBuyBack();
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }
        // Lease buy-out (F8) needs both the system setting and the user group's permission.
        if(settingBill5Lease && enableLeaseBuyBack) {
            btnBuyOutLease = new JABSButton();
            action = new ActionBuyOutLease();
            btnBuyOutLease.setText(KeyEvent.getKeyText(119) + ": " + res.getString("btnBuyOutLease_Text"));
            btnBuyOutLease.getInputMap(2).put(KeyStroke.getKeyStroke(119, 0, true), action.getClass().getName());
            btnBuyOutLease.getActionMap().put(action.getClass().getName(), action);
            btnBuyOutLease.addActionListener(action);
            southPanel.add(btnBuyOutLease);
        }
        // The budget (F9) and web-settings (F10) buttons show the key in their captions, but no
        // key binding is registered for them, so only a click triggers them.
        if(hasWearerGarmentsBudget) {
            btnBudgetInfo = new JABSButton();
            btnBudgetInfo.setText(KeyEvent.getKeyText(120) + ": " + res.getString("btnBudgetInfo"));
            actionBudget = new ActionBudgetInfo();
            btnBudgetInfo.addActionListener(actionBudget);
            southPanel.add(btnBudgetInfo);
        }
        // The web-settings button needs both internet use and wearer web to be enabled; these
        // flags and hasWearerGarmentsBudget must be set before initialize() runs to have any
        // effect.
        if(useBklInternet && useWearerWeb) {
            btnWebSettings = new JABSButton();
            btnWebSettings.setText(KeyEvent.getKeyText(121) + ": " + res.getString("btnWebSettings"));
            actionWebSettings = new ActionWebSettings();
            btnWebSettings.addActionListener(actionWebSettings);
            southPanel.add(btnWebSettings);
        }
        // The button bar goes to the south of the root panel, and the root panel fills this form.
        panel.add(southPanel, "South");
        setLayout(new BorderLayout());
        add(panel, "Center");
    }

    /*
     * Builds the emblem name from first and last name according to the
     * selected emblem option; option 7 leaves the emblem name untouched.
     */
    void calculateEmblem()
    {
        // The emblem name is derived only when emblem naming is enabled and the option combo
        // exists; otherwise it is cleared, so a stale emblem never survives a change of setting.
        if(ssEmblemNameDefinition != 0 && cmbEmblemOption != null) {
            // Option 7 returns before any assignment, keeping whatever the user typed by hand in
            // the emblem field.
            if(cmbEmblemOption.getSelectedOption() == 7)
                return;
            // Derivation applies only when first and last name are separate fields (definition 1);
            // with a single full-name field the emblem is left as it is.
            if(ssWearerNameDefinition == 1) {
                // Example with first name "Anna" and last name "Smith": option 1 gives "Anna" and
                // option 2 gives "Smith".
                switch(cmbEmblemOption.getSelectedOption()) {
                case 1:
                    txtEmblemName.setText(txtFirstName.getText());
                    break;

                case 2:
                    txtEmblemName.setText(txtFullName.getText());
                    break;

                case 3:
                    // Example: "Anna" and "Smith" give "Anna Smith".
                    txtEmblemName.setText(txtFirstName.getText() + " " + txtFullName.getText());
                    break;

                case 4:
                    // Example: "Anna" and "Smith" give "Smith Anna".
                    txtEmblemName.setText(txtFullName.getText() + " " + txtFirstName.getText());
                    break;

                case 5:
                    // An empty first name would make substring(0, 1) throw, so the emblem is then
                    // left unchanged; "Anna" and "Smith" give "A Smith".
                    if(txtFirstName.getText().length() > 0)
                        txtEmblemName.setText(txtFirstName.getText().substring(0, 1) + " " + txtFullName.getText());
                    break;

                case 6:
                    // Needs a first name; an empty last name yields a trailing space, e.g. "Anna"
                    // and "" give "Anna ".
                    if(txtFirstName.getText().length() > 0)
                        txtEmblemName.setText(txtFirstName.getText() + " " + (txtFullName.getText().length() > 0 ? txtFullName.getText().substring(0, 1) : ""));
                    break;

                // Any option outside 1 to 7 clears the emblem rather than keeping an old value.
                default:
                    txtEmblemName.setText("");
                    break;
                }
            }
        } else {
            txtEmblemName.setText("");
        }
    }



  // Loads the wearer and emblem settings and the module flags for the current plant.
  protected void jbInit() {
    // The bundle is loaded before the try because the catch block needs it for the error message.
    res= ABSResourceBundle.getBundle("Wearer_Res");

    try {
      // All settings are read in one try block, so the first failure stops reading the rest.
      defaultWearerNr = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTWEARERNR");
      defaultEmblemName = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTEMBLEMNAME");
      // Module flags are looked up by the code of the current business unit's plant.
      hasWearerGarmentsBudget = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
      useBklInternet = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNET");
      useWearerWeb = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERWEB");
      ssWearerNameDefinition = ProxyAppServer.getInstance().getIntegerSettingValue("WEARERNAMEDEFINITION");

      ssEmblemNameDefinition = ProxyAppServer.getInstance().getIntegerSettingValue("EMBLEMNAMEDEFINITION");
      // Records whether the emblem name definition is only the default setting rather than an
      // explicit value.
      isDefaultValue = ProxyAppServer.getInstance().isSettingUsedAsDefault("EMBLEMNAMEDEFINITION");

    }
    catch(Exception ex) {
      ExceptionHandler.handle(ex,res.getString("Default_values"));
      // Only the two default values are reset here; flags and name definitions already read before
      // the failure keep their values, and unread ones stay at their field defaults (false or 0).
      defaultWearerNr = 0;
      defaultEmblemName = 0;
    }
    // initialize() runs even when reading the settings failed, so it must cope with zero defaults
    // and false module flags.
    initialize();
  }

  
  
  /**
   * Runs before a save. After the base validation it checks the header, then each employment (flag
   * date, distribution point, department, wearer-uses option, delivery point, dispenser rules,
   * locker lookup) and fills lockerList by index. It shifts inventory dates when the wearer dates
   * moved, checks embroidery lettering, asks about work orders, checks admin-number uniqueness and
   * finally offers the unique-item flag. It stops at the first failure with a message.
   */
  protected boolean validateObject(){
	  
	 if(!super.validateObject()){
		 return false;
	 }
	  
    // Dispensers already chosen on earlier employments, used to refuse picking the same one twice.
    ArrayList connectGD = new ArrayList();

	 //Validate that object can be saved.
    if( txtWearerNumber.getValue() == 0 ){
      // A wearer number of 0 is refused even though the field is marked positive.
      JOptionPane.showMessageDialog( this, res.getString("Wearer_Number_must_be"),
                                    res.getString("Error"), JOptionPane.ERROR_MESSAGE );
      return false;
    }
    
    // Example: a wearer flag chosen with an empty start date stops the save here.
    if(cmbFlag.getSelectedItem() != null && dfFlagStartDate.getSQLDate() == null){
        JOptionPane.showMessageDialog( this, res.getString("Flag_Start_Date_of"),
                res.getString("Error"), JOptionPane.ERROR_MESSAGE );
        return false;
    }

    //Check date active, date inactive.
    if(ABSUtil.compareSQLDates(dfDateActive.getSQLDate(), dfDateInactive.getSQLDate()) > 0){
       JOptionPane.showMessageDialog( this, res.getString("msgDateActive"),
                                     res.getString("Error"), JOptionPane.ERROR_MESSAGE );
       return false;
    }

    //Get inventory and check it
    ArrayList inventories = null;
    WearerInventory wi = null;
    
    // Day distances between the previous and the edited dates are made absolute just below, so
    // only "changed or not" and the size of the shift matter. A null previous date counts as zero,
    // so a wearer without stored dates skips the inventory adjustment further down.
    int daysInactive = prevDateInactive == null ? 0 : ABSUtil.getNoDaysInBetween(dfDateInactive.getSQLDate(), prevDateInactive);
    // Example: active date moved from 1 March to 5 March gives daysActive 4, and inventory
    // starting within 4 days of 1 March moves to 5 March below.
    int daysActive = prevDateActive == null ? 0 : (int)ABSUtil.getNoDaysInBetween(prevDateActive, dfDateActive.getSQLDate());
    
    if(daysInactive < 0) daysInactive = -daysInactive;
    if(daysActive < 0) daysActive = -daysActive;    
    
	 if (employmentList != null && employmentList.size() > 0) {

		 //Check values in employments.
		 WearerEmployment we = new WearerEmployment();
	    Iterator it = employmentList.iterator();
	    int index = 0;
	    int sequence = 1;
	    boolean findGarmentDispenser = false;
	    
	    ArrayList IDsToCheck = new ArrayList();

	    while (it.hasNext()) {
	      we = (WearerEmployment)it.next();
	      //index is the number of the employment. The wearer employments (we)
	      //have sequence numbers (1 .. ...) that's why each sequence is
	      //corresponding with an index Number (0 ... ...)
	      index = we.getSequenceNumber() - 1; 

         //The wearerGarmentsBudgetChangeDate is set for the main wearerEmployment and for joint employments
         if(hasWearerGarmentsBudget){
            // The main employment (sequence 1) takes the wearer's active date. Other employments
            // take whichever is later, today or the active date. For example, if the wearer
            // becomes active next month, next month's date is stored.
            if(index == 0){
               if(we.getGarmentsBudgetChangeDate() ==  null){
                  we.setGarmentsBudgetChangeDate(wearer.getDateActive());
               }
            }
            else{
               //if the wearerGarmentsBudgetChangeDate is not found in the db, the current date is used
               if(we.getGarmentsBudgetChangeDate() == null){               
                  java.util.Date d = new java.util.Date();
                  if(d.compareTo(wearer.getDateActive()) > 0){                     
                     we.setGarmentsBudgetChangeDate(new java.sql.Date(d.getTime()));                     
                  }
                  else{
                     we.setGarmentsBudgetChangeDate(wearer.getDateActive());                     
                  }
               }
            }
         }

	      // The panel at the same zero-based index as the employment is checked.
	      EmploymentPanel panel = (EmploymentPanel)panels.get(index);
         
         //Refresh the department when it has been changed
         if(panel.departamentHasBeenChanged()){
           panel.actionDepartment();
         }

         // The message names the one-based employment number, e.g. "2" for index 1.
         if(panel.cmbFlagEmpl.getSelectedItem() != null && panel.dfFlagStartDate.getSQLDate() == null){
            JOptionPane.showMessageDialog( this, res.getString("Flag_Start_Date_for")+String.valueOf(index+1)+res.getString("must_be_filled_"),
                    res.getString("Error"), JOptionPane.ERROR_MESSAGE );
            return false;
         }

	      //Check distribution point
	      if( (DistributionPoint) panel.cmbDistributionPoint.getSelectedItem() == null ){
	        JOptionPane.showMessageDialog( this, res.getString("Distribution_point")+ String.valueOf(index+1),
	                                      res.getString("Error"), JOptionPane.ERROR_MESSAGE );
	        return false;
	      }
         
         //Check for Department
         if((Department)panel.cmbDepartment.getSelectedItem() == null ){
            JOptionPane.showMessageDialog( this, res.getString("Department_not_filled")+ String.valueOf(index+1),
                                          res.getString("Error"), JOptionPane.ERROR_MESSAGE );
            return false;
         }
	      
	      //Check the selected accessibility value
	      if( lockerManagement && useGarmentDispenser &&
              panel.cmbWearerUses.getSelectedOption() == 3){
	        // With both locker management and dispensers, the plain delivery point option 3 is
	        // refused. With neither, option 2 is refused below.
	        JOptionPane.showMessageDialog( this, res.getString("Choose_a_Locker_or")+ String.valueOf(index+1),
	                                       res.getString("Error"), JOptionPane.ERROR_MESSAGE );
	        return false;
	      }
	      else if (!lockerManagement && !useGarmentDispenser &&
                 panel.cmbWearerUses.getSelectedOption() == 2){
	        JOptionPane.showMessageDialog( this, res.getString("Choose_a_Locker_or1")+ String.valueOf(index+1),
	                                       res.getString("Error"), JOptionPane.ERROR_MESSAGE );
	        return false;
	      }

         
         //Wearer uses Delivery Point
         if(panel.cmbWearerUses.getSelectedOption() == 3){
            // The delivery point option needs a delivery point.
            if(panel.cmbDeliveryPoint.getSelectedItem() == null ){
               JOptionPane.showMessageDialog( this, res.getString("Delivery_Point_not")+ String.valueOf(index+1),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
            }
           
            //Check the locker data
            
            //Locker will not be used, so its value is set to null.
            lockerList.add(index, null);
           
            // A bank and locker still selected are not linked to this employment.
            if( panel.cmbBank.getSelectedItem()   != null &&
                 panel.cmbLocker.getSelectedItem() != null ){
               //...The wearerEmployment won't be linked with a locker
               we.setLocker(null);
            }
            
         }
         //Wearer uses a garment dispenser
         else if(panel.cmbWearerUses.getSelectedOption() == 2){
           //Check garment dispensers for all the employments of the wearer
           
           if( panel.cmbGarmentDispenser.getSelectedItem() == null ){
               // The dispenser option needs a dispenser.
               JOptionPane.showMessageDialog( this, res.getString("Garment_Dispenser_not")+ String.valueOf(index+1),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
           }

           //The garment dispenser must be one of those connected to the
           //dummy for pool wearer of the wearer function
           if(useUnimat && !cbDummyForPool.isSelected() &&
                 panel.cmbWearerFunction.getSelectedItem() != null && ((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getDummyForPoolWearer() != null){
              // With Unimat, a regular wearer's dispenser must be one of those connected to its
              // function's pool-dummy wearer. A failed lookup is reported and the check passes.
              try{
                 ArrayList garmentdispensers = ProxyAppServer.getInstance().getGarmentMgr().getGarmentDispensersConnectedToWearer(((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getDummyForPoolWearer().getID());
                 if(garmentdispensers != null && garmentdispensers.size() > 0){
                   if(!garmentdispensers.contains(panel.cmbGarmentDispenser.getSelectedItem())){
                    JOptionPane.showMessageDialog( this, res.getString("msgGarmentDispenser")+" "+ String.valueOf(index+1)+" "+
                                                   res.getString("msgGarmentDispenserOfWearerFunction")+" "+((WearerFunction)panel.cmbWearerFunction.getSelectedItem()).getCode(),
                                                   res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                    return false; 
                   }
                 }
              }
              catch(Exception e){
                 ExceptionHandler.handle(e);
              }
              
           }
           
           //Only one garment dispenser is allowed, unless UNIMAT is used
           //for a wearer that is not a dummy for pool
           if(findGarmentDispenser){
            // A second dispenser employment is refused unless Unimat is used for a wearer that is
            // not a pool dummy.
            if(!useUnimat || cbDummyForPool.isSelected()){
              JOptionPane.showMessageDialog( this, res.getString("msgOnlyOneGarmentDispenser"),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
              return false;
            }
            //The same garment dispenser cannot be selected again
            //for different WearerEmployments
            else if(connectGD.contains(panel.cmbGarmentDispenser.getSelectedItem())){
              JOptionPane.showMessageDialog( this, res.getString("msgSameGarmentDispenser"),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
              return false;             
            }
           }
           
           // The dispenser is recorded for the duplicate check on later employments.
           connectGD.add(panel.cmbGarmentDispenser.getSelectedItem());
           
           if(!findGarmentDispenser){
              findGarmentDispenser = true;
           }
           
           //No locker will be used when a wearer is linked with a garment dispenser
           lockerList.add(index, null);
         }
         //Wearer uses a locker;
         else if (panel.cmbWearerUses.getSelectedOption() == 1 ||
                  panel.cmbWearerUses.getSelectedOption() == 4){
           //Check the locker data
           //Locker is optional. When the wearer is active, locker is required
           java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
           // The wearer counts as active when the active date is on or before today and the
           // inactive date is on or after today. Only then are bank and locker mandatory.
           boolean isActive = (ABSUtil.compareSQLDates(dfDateActive.getSQLDate(), currentDate) <= 0) &&
                              (ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), currentDate) >= 0);
           // An inactive or not-yet-active wearer may leave bank and locker empty.
           if (isActive){
             if (!panel.cmbBank.isFilled()){
               JOptionPane.showMessageDialog( this, res.getString("Bank_not_filled_for")+ String.valueOf(index+1),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
             }
             // The locker selection is cast to String, so the locker combo is expected to hold
             // plain strings here. An empty string is treated as not filled.
             if (!panel.cmbLocker.isFilled() || ((String)panel.cmbLocker.getSelectedItem()).equals("")){
               JOptionPane.showMessageDialog( this, res.getString("Locker_not_filled_for")+ String.valueOf(index+1),
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
             }
           }
           // Both selections are read as plain strings.
           String bank = (String)panel.cmbBank.getSelectedItem();
           String locker = (String)panel.cmbLocker.getSelectedItem();
           
           if(locker == null || locker.equals("")){
              //don't search for locker
              lockerList.add(index, null);
           }
           else{
		     // Locker and bank codes longer than 6 characters are rejected before any server
		     // lookup.
		     if(locker.length() > 6){
               // Example: locker code "1234567" has 7 characters and is refused for this
               // employment.
               JOptionPane.showMessageDialog( this, res.getString("Locker_length")+ String.valueOf(index+1),
                                                res.getString("Error"), JOptionPane.ERROR_MESSAGE );
               return false;
		     }
		     if(bank.length() > 6){
                JOptionPane.showMessageDialog( this, res.getString("Bank_length")+ String.valueOf(index+1),
                                                 res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                return false;
		     }
                          
           try{
		     // The delivery point of the panel narrows the locker lookup.
		     DeliveryPoint dp = (DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem();
		     // Without a delivery point, ID 0 is passed to the locker lookup.
		     long dpID = 0;
		     if(dp != null){
				dpID = dp.getID();
		     }
             
             
		     // The lookup uses bank, locker code, customer ID and delivery point ID.
		     Locker loc = (Locker)(Object)ProxyAppServer.getInstance().getGarmentMgr().getLocker(bank, locker, customer.getID(), dpID);
            
              
              Locker locMainCust = null;
              //check for the Main Customer for dummy locker               
              //Locker for Sort Customers 
              if(panel.cmbWearerUses.getSelectedOption() == 4 && 
                 customer.getMainCustomerType() == 3 &&
                 customer.getSortCustomer() != null &&
                 panel.cmbMainCustDeliveryPoint.getSelectedItem() != null){
                 
                 // Under option 4 for a sort customer (main customer type 3), the same bank/locker
                 // is also looked up at the sort customer under the main customer's delivery
                 // point. The result later supplies address, remark, key combination and the dummy
                 // external locker ID.
                 locMainCust = (Locker)(Object)ProxyAppServer.getInstance().getGarmentMgr().getLocker(bank, locker, customer.getSortCustomer().getID(), ((DeliveryPoint)panel.cmbMainCustDeliveryPoint.getSelectedItem()).getID());
              }
              
		     if(loc == null ){		
             
               // An unknown locker is an error only under locker management, and only when no
               // matching locker of the sort customer covers it. Otherwise a new locker is built
               // below.
               if(lockerManagement && 
                  (customer.getMainCustomerType() != 3 || locMainCust == null)){
                 JOptionPane.showMessageDialog( this, res.getString("Bank_Locker_not_found")+ String.valueOf(index+1) + " "+
                                                   res.getString("Bank_Locker_not_found2"), 
                                                   res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                 return false;
				}                   
                
             // ID -1 marks a locker that does not yet exist in storage. Bank and locker codes are
             // trimmed before they are kept.
             loc = new Locker(-1);
             // The new locker belongs to this customer and to the panel's delivery point.
             loc.setLocker(locker.trim());
             loc.setBank(bank.trim());
             loc.setCustomer(customer);
             loc.setDeliveryPoint((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem());

             //Address, remark, key combination from dummy locker for sort customer
             if(customer.getMainCustomerType() == 3 && locMainCust != null){
                loc.setSortAddress(locMainCust.getSortAddress());
                loc.setRemark(locMainCust.getRemark());
                loc.setKeyCombination(locMainCust.getKeyCombination());
             }
             
		     }
		     else{
                
		       // A found locker takes the delivery point of this panel, which may be null.
		       loc.setDeliveryPoint(dp);
             
			   //Check if a locker is already connected to a wearer
               WearerEmployment wemp = ProxyAppServer.getInstance().getGarmentMgr().getConnectedWearerEmp(loc.getID());
			   // w is the wearer currently connected to the locker, if any.
			   Wearer w = null;
			    if(wemp != null){
				  w = wemp.getWearer();
			    }
			    
			    //On update mode the current wearer is allowed to use the locker
			    if(w != null && getMode() == 2){
			      // In modify mode, a locker held by this same wearer is not a conflict.
			      if(w.getID() == wearer.getID()){
			        w = null;
			      }			      
			    }
			    
		    if(w != null  && lockerManagement && customer.getMainCustomerType() != 3){
              // A locker held by another wearer is refused only when this wearer's inactive date
              // is unchanged or still open (the ABS max date). Moving the end date lets the save
              // go on.
              if(ABSUtil.compareSQLDates(prevDateInactive, wearer.getDateInactive()) == 0 ||
                 ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0){
                 JOptionPane.showMessageDialog( this, res.getString("Bank_Locker_for")+ String.valueOf(index+1) + " "+
                                                   res.getString("is_used_by_wearer") + " "+ w.getFullName() + "!",
                                                   res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                  return false;
              }
		    }
			    
            }			   
            
            // The sort customer's locker ID is kept as dummy external locker ID; mapEmployment
            // builds the external locker from it.
            if(customer.getMainCustomerType() == 3 && locMainCust != null){               
               loc.setDummyExternalLockerID(locMainCust.getID());
            }	
            
		    // The resolved locker, existing or new with ID -1, is stored at the employment's
		    // index.
		    lockerList.add(index, loc);
		     
           }
           catch (Exception ex){
               // Any exception in the locker lookup is shown as "locker not found" for the
               // one-based employment number.
               int ind = index + 1;
              // The error dialog shows the exception with the "not found" text and the number.
              ExceptionHandler.handleWithDialog(ex, res.getString("Bank_Locker_not_found") + ind );
                return false;
           }  
           
		  }
	    }
		//*****************************************************************************************************
		//Wearer Inventory
		
	   //Check wearer inventory ONLY when inactive date or active date has changed            
	    if(daysInactive != 0 || daysActive != 0){
	    	// Only this employment's own inventories are adjusted. synchronizeWearerInventory
	    	// keeps the matching entry of the cached inventory list in step.
	    	inventories = we.getWearerInventories();	
	      if( inventories != null && inventories.size() > 0 ){
	          Iterator itinv = inventories.iterator();
	          while(itinv.hasNext()){
	            wi = (WearerInventory)itinv.next();
	            
	            // A previous inactive date that is null or equal to the max date counts as
	            // open-ended. Inventory then follows the new end date when it lies beyond it;
	            // otherwise only inventory ending exactly on the old end date follows.
	            boolean prevEndDateWasNull = (prevDateInactive == null || (ABSUtil.compareSQLDates(prevDateInactive, ABSUtil.getABSMaxDate()) == 0));
	            if(daysInactive != 0 && (((prevEndDateWasNull) && (ABSUtil.compareSQLDates(wi.getDateInActive(), dfDateInactive.getSQLDate()) > 0)) ||
			              					       ((!prevEndDateWasNull) && (ABSUtil.compareSQLDates(wi.getDateInActive(), prevDateInactive) == 0)))){

	              // Example: inactive date moved from 30 June to 10 July gives daysInactive 10. An
	              // inventory ending 30 June is 0 days away and moves to 10 July.
	              int days = ABSUtil.getNoDaysInBetween(prevDateInactive, wi.getDateInActive());
	              if(days < 0) days = -days;
	              // Only inventory whose end date lies within the shift of the wearer's inactive
	              // date is moved. It is flagged 'U' so the change gets stored.
	              if(days <= daysInactive){
	                
	                //Set dbFlag of inventory for update
	                wi.setDbFlag('U');
	                
	          			  // Inventory that had already ended before today is marked for
	          			  // reactivation when the new inactive date lies in the future.
	          			  if((ABSUtil.compareSQLDates(wi.getDateInActive(), currentDate) < 0) && 
	          			     (ABSUtil.compareSQLDates(currentDate, dfDateInactive.getSQLDate()) < 0)){
	          				     // The reactivate flag tells the server to bring the ended
	          				     // inventory back.
	          				     wi.setReactivate(true);
	          			  }
	              
	                //If connected to a newer inactive date, change this inactive date for
	                //ALL the inventories
	                wi.setDateInActive(dfDateInactive.getSQLDate());	              	              	              	             

	                //The changed inactive date is also applied to the inventory list of this employment
	                synchronizeWearerInventory((ArrayList)inventoryList.get(Integer.toString(index)), wi);     
	              }
	            }
	            
	            // Example: inventory starting 2 March with the wearer moved from 1 March to 5
	            // March is 1 day away, within 4, and moves to 5 March.
	            if(daysActive != 0){
	              // Inventory starts are moved to the new active date when they lie within the
	              // shift of the wearer's active date.
	              int days = (int)ABSUtil.getNoDaysInBetween(wi.getDateActive(), prevDateActive);
	              if(days < 0) days = -days;
	              if(days <= daysActive){
	                
	                //Set dbFlag of inventory for update
	                wi.setDbFlag('U');

	              	
	                //If connected to a newer active date, change this active date for
	                //ALL the inventories
	                wi.setDateActive(dfDateActive.getSQLDate());
	              }
	            }
	          }
	      }
	    }
		   
		   //UNIMAT = CHECKED --> Check if wearerFunction has dummyForPoolWearer connected
		   if(useUnimat && (panel.cmbWearerFunction.getSelectedItem() != null) &&  ((WearerFunction) panel.cmbWearerFunction.getSelectedItem()).getDummyForPoolWearer() == null){

              // With Unimat every selected function needs a pool-dummy wearer.
              JOptionPane.showMessageDialog( this, res.getString("msgWearerFunction")+" "+ String.valueOf(index+1)+" "+
                                             res.getString("isNotConnectedToDummyForPoolWearer"),                                             
                                             res.getString("Error"), JOptionPane.ERROR_MESSAGE );
              return false;
		   
		   }   
		
			//Wearer function is required with a garments budget or garment rent specification 6
			if( (hasWearerGarmentsBudget && customer.isWearerGarmentsBudget()) || customer.getGarmentRentSpecification() == 6){
                // The function combo is enabled first, so the user can fill it after the message.
                if (!panel.cmbWearerFunction.isEnabled()){
				 panel.cmbWearerFunction.setEnabled(true);
			    }
			  if(panel.cmbWearerFunction.getSelectedItem() == null){
	             JOptionPane.showMessageDialog( this, res.getString("msgAccessibleName2")+" "+ String.valueOf(index+1)+res.getString("must_be_filled_"),
                 res.getString("Error"), JOptionPane.ERROR_MESSAGE );
     			  return false;
			  }
			}

		  //Garment dispenser interface type 6 requires a wearer function
         if( panel.cmbWearerUses.getSelectedOption() == 2){

        	// A dispenser of interface type 6 requires a wearer function on this employment.
        	if( ( getGarmentDispenserInterfaceTypeForCustomer(customer.getID()) ==  6) &&
        	    panel.cmbWearerFunction.getSelectedItem() == null){
        	    		JOptionPane.showMessageDialog( this, res.getString("msgAccessibleName2")+" "+ String.valueOf(index+1)+res.getString("must_be_filled_"),
                        res.getString("Error"), JOptionPane.ERROR_MESSAGE );
                        		return false;
                    	}
         	}
			//Collect the emblem templates of employments without lettering line
		    ArrayList inventoryPerEmpl = null;
		    Iterator iterator;
			// Only employments without lettering line 1 collect emblem template IDs. The server
			// then reports which of those templates need lettering.
			if (hasEMBROIDERY &&
			   (panel.btnEmbroideryLettering.getLetteringLine1() == null ||
                panel.btnEmbroideryLettering.getLetteringLine1().trim().length() == 0) ) {
				// Emblem template IDs are collected from the cached inventory of this index, not
				// from the employment object.
				inventoryPerEmpl = (ArrayList)inventoryList.get(Integer.toString(index));
					 if(inventoryPerEmpl != null) {
					    iterator = inventoryPerEmpl.iterator();
					    while (iterator.hasNext()) {
		                    WearerInventory wearerInventory = (WearerInventory)iterator.next();
		                    if(wearerInventory.getEmblemTemplate() != null) {
								IDsToCheck.add(wearerInventory.getEmblemTemplate().getID());
		                    }
						}
		            }
				}
			// Counts employments checked; the index above comes from the sequence number.
			sequence++;
	     }
	     //Emblem templates that need an embroidery lettering
	     if(IDsToCheck.size() > 0) {
				try {
					// The server returns the IDs that require lettering, and the first employment
					// holding one of them is named in the warning.
					ArrayList badIDs = ProxyAppServer.getInstance().getGarmentMgr().checkForEmbroideryLettering(IDsToCheck);
					if (badIDs != null && badIDs.size() > 0) {
						for(int idx = 0; idx < employmentList.size(); idx++){
							ArrayList inventoryPerEmpl = (ArrayList)inventoryList.get(Integer.toString(idx));
				            // Every employment's inventory list is read here. The loop relies on
				            // inventoryList holding an entry for each index from 0 to size-1.
				            Iterator iterator = inventoryPerEmpl.iterator();
				            while (iterator.hasNext()) {
			                    WearerInventory wearerInventory = (WearerInventory)iterator.next();
			                    if (wearerInventory.getEmblemTemplate() != null && badIDs.contains(wearerInventory.getEmblemTemplate().getID())){
			                    	String message = res.getString("Employment_"+(idx+1)) + " : "+
                                                        res.getString("msgLetteringLineMandatory");
									JOptionPane.showMessageDialog( this,message,
										res.getString("Warning"),
										JOptionPane.WARNING_MESSAGE );
									return false;
								}
							}
					 	}
					}
				}
				catch(Exception ex){
					ExceptionHandler.handle(ex);
					return false;
				}
		     }
	    // An obligated dispenser needs at least one employment with option 2.
	    if(useDispenserObligated && !findGarmentDispenser){
	      JOptionPane.showMessageDialog( this, res.getString("msgOneGarmentDispenser"),
                                        res.getString("Error"), JOptionPane.ERROR_MESSAGE );
        return false;
       }
      }
       	  	    	  
		  //Check if there are any work orders for this wearer
		  //Not checked when called from the unique item form
      if(!calledFromUniqueItem){
          // A No to the work-order question stops the save.
          if(!canCreateWorkOrder()){
            return false;
          }
      }
      
      // A wearer with a fixed inactive date is checked for new or in-progress work orders. Answer
      // 3 aborts the save. Answers 1 and 2 return true at once, skipping the admin number and flag
      // checks below; answer 2 also sets cancelWorkOrders.
      if(ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) != 0){
         try{
            cancelWorkOrders = false;
            ArrayList wolist = ProxyAppServer.getInstance().getGarmentMgr().getNewWorkOrdersForWearer(wearer.getID());
            boolean inProgressWO = ProxyAppServer.getInstance().getGarmentMgr().existsInProgressWorkOrdersForWearer(wearer.getID());  
            if(inProgressWO || (wolist != null &&  wolist.size() > 0)){
               boolean pickedWO = false;
               if(wolist != null && wolist.size() > 0){
                   Iterator it = wolist.iterator();
                   while (it.hasNext()) {
                   WorkOrder wo = (WorkOrder) it.next();
                   // A work order whose pick list is printed but not yet picked is reported to the
                   // dialog separately.
                   if(wo.isPickListPrinted() && !wo.isWorkOrderPicked()){
                      pickedWO = true;
                      break;
                   }                            
                 }
               }
               // The dialog is told whether any work order is in progress and whether one is
               // picked; its answer decides the save.
               dlgInactivateWearer = new InactivateWearerDlg(getParentFrame(),inProgressWO,pickedWO);
               int answer = dlgInactivateWearer.getAnswer();
                if(answer == 3){
                  return false;
                }
               if(answer == 2){
                    cancelWorkOrders = true;
                    return true;
               }
                if(answer == 1){
                    return true;
                }
            }
         }
         catch (Exception e){
            ExceptionHandler.handle(e);
         }
      }

     //The admin number must be unique for the customer
     if(useGarmentDispenser && 
        useKannegiesserWithAdminNumber && 
        (   (getMode() == 1)
           ||
            (getMode() == 4)
           ||
            (txtCustomerEmployeeNumber.getText() != null && 
             !txtCustomerEmployeeNumber.getText().equals(initialCustomerEmployeeNumber)
            )
        ) 
       ) {
        // A failed lookup is reported and does not stop the save.
        try {
           Wearer wearerWithSameAdminNumber = ProxyAppServer.getInstance().getCustomerMgr().getWearerByAdminNumber(customer.getNumber(),txtCustomerEmployeeNumber.getText());
           if(wearerWithSameAdminNumber != null) {
              String msg = res.getString("msgAdminNumberMustBeUnique") + "\n" +
                           res.getString("lblWearer2_Text") + " " + wearerWithSameAdminNumber.getWearerNumber() + " " +
                           res.getString("msgSameAdminNumber"); 
              JOptionPane.showMessageDialog( this, msg,
                                        res.getString("Error"), JOptionPane.ERROR_MESSAGE );
              return false;
           }
        } catch (ServerArchipelException e) {
          ExceptionHandler.handle(e);
        }  
     }      
      // prevAddMode is set in add mode and cleared only at the end of the update branch. The first
      // update after an add therefore puts no flag on unique items.
      if(getMode() == 1){
        //Need add this flag the first time
        prevAddMode = true;
      }
      //A flag will be placed on the selected unique items when there is an update of information in Wearer.Management
      //This means following actions:
      //When a wearer is updated in the following cases
      //1. change the wearer's termination date (or date inactive) to a date less than the current date (into the past)
      //2. change an employment detail. For instance size, distribution point, shifttimes etc.
      if(getMode() == 2){
         Flag flag = null;
         try{ 
             // Without automatic flag 21 no unique-item flag can be placed, so the save goes on.
             flag = ProxyAppServer.getInstance().getGarmentMgr().getFlagForAutomaticFlagID(21L);
         }
         catch(Exception ex){
             ExceptionHandler.handle(ex);
         }
         //Only if the automatic flag for changed wearer data exists
         if(flag == null){
            return true;
         }
         
         // Computed once and used both for the skip rule and for what the flag form receives.
         boolean changedGeneralData = checkSomethingChanged();
         
         //No flag when the wearer was just added, or when the number of employments
         //changed without a change of the general data
         if(prevAddMode || (employmentList.size() != initialEmployments && !changedGeneralData)){
           return true;
         }
           ArrayList changedEmployments = null;
           // Changed employments are only worked out when the general data is unchanged. The flag
           // form receives them only then; otherwise it receives null.
           if(!changedGeneralData){
              // Example: only the distribution point of employment 2 changed, so the list holds
              // that single employment.
              changedEmployments = changedEmployments();
           }
            int noOfUniqueGarments = 0;
            try{
               // A failed count leaves 0, so no flag question is asked.
               noOfUniqueGarments = ProxyAppServer.getInstance().getGarmentMgr().getNoOfUniqueGarmentsPerWearer(wearer.getID());
            }
            catch(Exception ex){
               ExceptionHandler.handle(ex);
            }
            if(noOfUniqueGarments > 0){
               // Employment changes trigger the flag only if the inactive date is unchanged or
               // open-ended.
               if(changedGeneralData || 
                  (changedEmployments != null && changedEmployments.size() > 0  &&
                   (ABSUtil.compareSQLDates(initialDateInactive, dfDateInactive.getSQLDate()) == 0 || 
                    ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), ABSUtil.getABSMaxDate()) == 0))){
                  int option = JOptionPane.showConfirmDialog(this,
                                                             res.getString("msgPutFlagUniqueItems"),
                                                             res.getString("Warning"),
                                                             JOptionPane.YES_NO_OPTION);
                  // OK_OPTION and YES_OPTION share the same value, so this is the "yes" answer.
                  if(option == JOptionPane.OK_OPTION){
                     //The unique garments will be shown for the user to select and attach the flag
                     if(dialogFlagAttached != null) dialogFlagAttached.dispose();
                     // The flag form receives null when general data changed, and otherwise the
                     // list of changed employments.
                     dialogFlagAttached = new FlagChangeWearerDataForm(wearer, (changedGeneralData ? null : (changedEmployments != null && changedEmployments.size() > 0 ? changedEmployments : null)));
                     dialogFlagAttached.setVisible(true);
                     // If the flags could not be attached, the save is refused.
                     if(!dialogFlagAttached.isAttachedFlagOK()){
                        //The flags could not be attached to the unique garments
                        return false;
                     }
                  }
               }
            }
         // Reached only when the flag was not refused, so the next update flags again.
         prevAddMode = false;

      } 
     
	    return true;
	  }




      /**
       * Copies the active and inactive dates of the given inventory to the matching
       * inventory in the list (same ID, or same product and size) and marks it for update.
       * @param wiList
       * @param wi
       */
      private void synchronizeWearerInventory(ArrayList wiList, WearerInventory wi){
          // Nothing to update for a missing or empty list.
          if( wiList == null || wiList.size() == 0 )  
              return;
          
          //get inventory from list, when found update it
          Iterator it = wiList.iterator();
          WearerInventory wi_fromList = null;
          while(it.hasNext()){
              // Example: a cached line with ID 0 for the same product and size as wi still matches
              // through the second rule.
              wi_fromList = (WearerInventory) it.next();
              // A match is either the same stored ID (only IDs > 0 count) or the same product
              // together with the same size. Only the first match is updated.
              if( ( wi_fromList.getID() > 0 && wi_fromList.getID() == wi.getID() )
                      || (  wi_fromList.getProduct().getID() == wi.getProduct().getID() &&
                              wi_fromList.getSizeDefinition().getID() == wi.getSizeDefinition().getID() ) ){
                  wi_fromList.setDateInActive( wi.getDateInActive() );
                  wi_fromList.setDateActive(wi.getDateActive());
                  // The match is flagged 'U' so that it is written as an update.
                  wi_fromList.setDbFlag('U');
                  return;
              }
          }
      }

	/**
	 * Asks the msgWorkordercanbecreated question, and No returns false and stops validateObject.
	 * The question appears only when the parent is visible, the generate button is enabled, no
	 * generate-triggered save is running and the wearer is open-ended.
	 */
	public boolean canCreateWorkOrder(){
		// Without a stock room, or at access level 1, the user is never asked.
		if( hasStockRoom == false || getAccessLevel() == 1  ){
			return true;
		}

		if( getParentDataEntryForm() != null && getParentDataEntryForm().isVisible() &&
		    btnGenerateInsetOrder.isEnabled() && !actionWorkOrder &&
		    ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), ABSUtil.getABSMaxDate() ) == 0 )
		{
			int answer = JOptionPane.showConfirmDialog(this, res.getString("msgWorkordercanbecreated"), res.getString("Warning"), JOptionPane.YES_NO_OPTION);
			if( answer == JOptionPane.NO_OPTION){
				return false;
			}
		}
		return true;
	}

	/**
	 * Relinks the cached inventories at index seq to the employment at the same index.
	 */
	protected void restoreList(int seq){
		ArrayList returned = (ArrayList)inventoryList.get(Integer.toString(seq));
		if( returned != null && returned.size() > 0 ){
			WearerEmployment employment = (WearerEmployment)employmentList.get(seq);

			Iterator returnedIt;
			WearerInventory returnedInv;
			// Inventories are rebound only when the employment has a negative ID, meaning it was
			// never committed.
			if( employment.getID() < 0 ){
				//can restore because no commit
				returnedIt = returned.iterator();
				returnedInv = null;
				while(returnedIt.hasNext() ){
					returnedInv = (WearerInventory)returnedIt.next();
					returnedInv.setWearerEmployment(employment);
				}
			}
		}
	}

	/**
	 * Adds a new employment tab. The current tab is mapped first; a panel is taken from
	 * removedPanels or from the preallocated list and prepared like the first one; and a new
	 * employment with a negative ID and flag 'I' is inserted at index no-1. The caller gets true
	 * once five tabs exist.
	 */
	protected boolean addEmploymentTab(){
		// This flag stays set, so refreshDeliveryGroup no longer auto-selects a delivery point on
		// any panel.
		addEmploymentTab = true;
		wearerInventoryTable.setShowOnly(false);
		// The current tab's fields are mapped into its employment before tabs shift, so user edits
		// are not lost.
		mapEmployment(employmentPanel.getSelectedIndex(), (WearerEmployment)employmentList.get(employmentPanel.getSelectedIndex()), true); //mapped until the moment of adding/removing of employment
		// <commit to inventory list>
		if( inventoryList.containsKey( Integer.toString(currentSeq-1) ) ){
			// The previous index's inventories are relinked to their employment before the lists
			// shift.
			restoreList(currentSeq-1);
		}
		try
		{
			// Example: with two tabs shown, no becomes 3 and the new panel goes at index 2.
			no++;
			EmploymentPanel panel = null;
			// no has already been incremented here, so it is always above 1 and this branch always
			// runs.
			if(no > 1)
			{
				// maintain the data when tabbing
				if(removedPanels != null && removedPanels.size() > 0){
					panel = (EmploymentPanel)removedPanels.get(0);
					removedPanels.remove(0);
					// A reused panel is put back at the new tab's index, keeping panels in tab
					// order.
					panels.add(no-1, panel);
				}else{
				  panel = (EmploymentPanel)panels.get(no-1); 
				}
				switch (no)
				{
					case 2: employmentPanel.addTab(res.getString("Employment_2"), panel); break;
					case 3: employmentPanel.addTab(res.getString("Employment_3"), panel); break;
					case 4: employmentPanel.addTab(res.getString("Employment_4"), panel); break;
					case 5: employmentPanel.addTab(res.getString("Employment_5"), panel); break;
				}
			}
			// Without a customer the panel is added empty.
			if (customer != null)
			{
				// The main-customer delivery point is shown only with locker management, main
				// customer type 3, and wearer-uses option 4.
				panel.cmbMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && panel.cmbWearerUses.getSelectedOption() == 4);
				panel.lblMainCustDeliveryPoint.setVisible(customer.isLockerManagement() && customer.getMainCustomerType() == 3 && panel.cmbWearerUses.getSelectedOption() == 4);
				panel.cmbMainCustDeliveryPoint.setEnabled(false);
				// A single department's distribution points are loaded right away.
				if (panel.cmbDepartment.getItemCount() == 1)
				{
					panel.cmbDistributionPoint.refresh(((Department)panel.cmbDepartment.getSelectedItem()).getID());
				}
				if (panel.cmbDeliveryPoint.getItemCount() == 1){
					panel.cmbDeliveryPoint.setSelectedIndex(0);
				} else{
					panel.cmbDeliveryPoint.setSelectedItem(null);
				}
				if(customer.getMainCustomerType() == 3)
                                {
                                    // take over the delivery point of the first employment
                                    panel.cmbDeliveryPoint.setSelectedItem( ((WearerEmployment)employmentList.get(0)).getDeliveryPoint() );

                                    if( ((WearerEmployment)employmentList.get(0)).getDeliveryPoint() != null )
                                        panel.cmbMainCustDeliveryPoint.refreshMainCustDelPoint( ((WearerEmployment)employmentList.get(0)).getDeliveryPoint().getID() );

                                    panel.cmbMainCustDeliveryPoint.setSelectedItem( ((WearerEmployment)employmentList.get(0)).getMainCustDeliveryPoint() );
                                }
				// Dispensers and banks are loaded fresh for the new tab; the locker starts empty.
				panel.cmbGarmentDispenser.refresh(customer.getID());
				panel.cmbLocker.removeAllItems();
				panel.cmbLocker.setSelectedItem(null);
				((JTextField)panel.cmbLocker.getEditor().getEditorComponent()).setText(null);
				// A known wearer loads banks and lockers excluding those of others for this wearer
				// ID.
				if( wearer != null )
				{
				  if ( customer.getMainCustomerType() != 3 )
					{
					  panel.cmbBank.refresh(customer.getID(), wearer.getID(), !lockerManagement, 0L);
					  if (panel.cmbBank.getSelectedItem() != null) {
					    panel.cmbLocker.refresh(customer.getID(), (String)panel.cmbBank.getSelectedItem(), wearer.getID(), !lockerManagement, 0L, (String)panel.cmbLocker.getSelectedItem());
					  }
					}
					else
					{
						if( customer.getSortCustomer() != null ){
							panel.cmbBank.refresh(customer.getSortCustomer().getID(), wearer.getID(), !lockerManagement, 0L, true);
						}
						if(employmentList.get(0) != null){ // take over the locker bank of the first employment
  						if( ((WearerEmployment)employmentList.get(0)).getLocker() != null ){
  		                  String bankSelection = ((JTextField)panel.cmbBank.getEditor().getEditorComponent()).getText().toString(); 
  		                  if( bankSelected != null &&  !bankSelected.equals(bankSelection) ){
  		                      if( panel.cmbBank.isEditable()){
  		                          panel.cmbBank.setSelectedItem( ((WearerEmployment)employmentList.get(0)).getLocker().getBank() );
  		                      }
  		                  }
  						}
						}
						if (panel.cmbBank.getSelectedItem() != null) {
							if( customer.getSortCustomer() != null ){
								panel.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)panel.cmbBank.getSelectedItem(), wearer.getID(), !lockerManagement, 0L, (String)panel.cmbLocker.getSelectedItem(), true);
							}
							if(employmentList.get(0) != null && ((WearerEmployment)employmentList.get(0)).getLocker() != null ){
							    panel.cmbLocker.setSelectedItem( ((WearerEmployment)employmentList.get(0)).getLocker().getLocker() );                                              
                            }
						}
					}
				}
				else
				{
					if ( customer.getMainCustomerType() != 3 )
					{
					  panel.cmbBank.refresh(customer.getID(), !lockerManagement, 0L);
					  if (panel.cmbBank.getSelectedItem() != null) {
						panel.cmbLocker.refresh(customer.getID(), (String)panel.cmbBank.getSelectedItem(), !lockerManagement, 0L);
					  }
					}
					else
					{						
                        if (customer.getSortCustomer() != null) {
                            panel.cmbBank.refresh(customer.getSortCustomer().getID(), !lockerManagement, 0L);
                            if (panel.cmbBank.getSelectedItem() != null) {
                                panel.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)panel.cmbBank.getSelectedItem(), !lockerManagement, 0L);
                            }
                        }
					}
				}
                // A bank the user chose earlier (bankSelected) takes precedence over the refreshed
                // text, but only while the bank box is editable.
                String bankSelection = ((JTextField)panel.cmbBank.getEditor().getEditorComponent()).getText().toString(); 
                if( bankSelected != null &&  !bankSelected.equals(bankSelection) ){
                    if( panel.cmbBank.isEditable()){
                           panel.cmbBank.setSelectedItem( bankSelected );
                    }                        
                }	
				// The locker code chosen last is preselected on the new tab.
				panel.cmbLocker.setSelectedItem(lockerSelected);
				// An empty function list leaves the combo enabled only when a function is
				// required.
				if (panel.cmbWearerFunction.getItemCount() == 0)
				{
					panel.cmbWearerFunction.setEnabled(enableWearerFunction);
				}
				else
				{
					panel.cmbWearerFunction.setEnabled(true);
				}
				
				// The dispenser combo is editable unless the wearer is a pool dummy.
				if (panel.cmbGarmentDispenser.getItemCount() == 0)
					panel.cmbGarmentDispenser.setEnabled(false);
				else
					panel.cmbGarmentDispenser.setEnabled(wearer == null || !wearer.isDummyForPool());
				// For main customer type 3 the new panel is treated as a new employment, which in
				// modify mode selects option 4.
				refreshDeliveryGroup(panel, no-1, (customer.getMainCustomerType() == 3) );
				// A dummy-for-pool wearer has its dispense credit fixed at 1.
				if (cbDummyForPool.isSelected())
				{
					panel.txtDispenseCredit.setEnabled(false);
					panel.txtDispenseCredit.setIntValue(1);
				}
				else
					panel.txtDispenseCredit.setEnabled(true);
				panel.cmbFlagEmpl.setEnabled(true);
				panel.disableFlag();
			}

			WearerEmployment we = new WearerEmployment();
			// New employments get a negative ID (-2 for the second tab, and so on); code that
			// checks getID() > 0 or < 0 treats them as not yet stored in the database.
			we.setID(-no);
			we.setDbFlag('I');
			we.setWearer(wearer);
			we.setSequenceNumber((short)no);
			if( employmentList == null ) {
			  employmentList = new ArrayList(5);
			}
			if( lockerList == null ) {
			  lockerList = new ArrayList(5);
			}
			if( inventoryList == null ) {
			  inventoryList = new HashMap(5);
			}
			if( stdInventoryList == null ) {
			  stdInventoryList = new HashMap(5);
			}
			// The employment is inserted at position no-1, so employmentList index, tab index and
			// panel index always refer to the same employment.
			employmentList.add(no-1, we);
            // The price field edits the new employment's prices in memory (mode 1), visible only
            // with allowPrice.
            panel.txtPrice.setParentPO(we);
			panel.txtPrice.setMode(1);
			panel.txtPrice.setCustomer(customer);
			panel.txtPrice.refresh(we.getActualPrice(), we.getDefaultPrices());			
			if( allowPrice ){
			    panel.txtPrice.setVisible(true);
			}else{
			    panel.txtPrice.setVisible(false);
			}
			// A new employment has no function yet, so the wizard is off.
			wearerInventoryTable.btnWizard.setEnabled( false );
			wearerInventoryTable.setShowWizardButton(false);
			// Selecting the new tab fires the tab change listener.
			employmentPanel.setSelectedIndex(no-1);
		}
		catch (Exception e)
		{
			// A failure is only printed; the count below is still updated.
			e.printStackTrace();
		}
		wearerInventoryTable.setNrEmployments(employmentList == null ? 0 : employmentList.size());
		// The return value is true once five employments exist, since the tab titles only go up to
		// Employment_5.
		return (no == 5);
	}

	/**
	 * Removes the selected employment tab. Outside add mode it refuses when inventory is in
	 * circulation or open work orders exist, and otherwise asks for confirmation. A stored
	 * employment is deleted on the server at once, then all parallel lists shift. It returns true
	 * when one tab is left.
	 */
	protected boolean removeEmploymentTab(){
		// The tab index doubles as the index into panels, employmentList and the caches.
		int index = employmentPanel.getSelectedIndex();

		// no deletion while inventory is still in circulation
		if( getMode() != 1 ){

			// Only the rows currently shown in the inventory table are checked.
			ArrayList dataArray = wearerInventoryTable.getTableModel().getDataArray();
			if( dataArray != null && dataArray.size() > 0 ){
				Iterator it = dataArray.iterator();
				WearerInventory wi =  null;
				while(it.hasNext()){
					wi = (WearerInventory) it.next();
					// Removal is refused if any shown inventory still has items in circulation
					// (circInventory > 0).
					if( wi.getCircInventory() > 0 ){
						JOptionPane.showMessageDialog(this,
								res.getString("There_are_still1"),
								res.getString("Warning1"),
								JOptionPane.WARNING_MESSAGE);
						idRemoved = -1;
						return false;
					}
				}
			}

			// verify if there are open work orders, if so prohibit the deletion
			long id = ((PersistentObject)employmentList.get(index)).getID();
			ArrayList workOrders = null;
			try{

				SelectionCriteria sc = new SelectionCriteria();
				// The query looks for work orders of this employment with code 40 or code 30. Any
				// match blocks the deletion.
				sc.addCondition("wearerEmployment", 1, Long.valueOf(id), 9);
				sc.addCondition("code", 2, "40", 9);
				sc.addCondition("code", 2, "30", 9);
				workOrders = ProxyAppServer.getInstance().getGarmentMgr().getAllWorkOrders(sc);
			}catch (Exception e) {
				ExceptionHandler.handleWithDialog(e, res.getString("Error"));
				return false;
			}

                        if (workOrders != null && workOrders.size() > 0) {
                            JOptionPane.showMessageDialog(this,
                                    res.getString("msgNot_allowed_to_delete"),
                                    res.getString("Warning"),
                                    JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
			// The confirmation shows currentSeq+1, so a zero-based sequence is presented to the
			// user as one-based.
			int opt = JOptionPane.showConfirmDialog(this, res.getString("Are_you_sure_to")+ Integer.toString(currentSeq+1) + "?", res.getString("Warning1"), JOptionPane.YES_NO_OPTION);
			if( opt == JOptionPane.NO_OPTION ){
				idRemoved = -1;
				return false;
			}
		}
	
		try {
			// idRemoved stays -1 when the removal was refused or failed; otherwise it holds the ID
			// of the removed employment, which may be negative when it was never stored.
			idRemoved = ((PersistentObject)employmentList.get(index)).getID();
			// Only stored employments are deleted on the server, and never in duplicate mode (mode
			// 4). When this is the last employment, the wearer is deleted along with it.
			if( idRemoved > 0 && getMode() != 4){

				if( employmentList.size() <= 1  ){
					// Example: the only employment with ID 55 removes employment and wearer on the
					// server.
					ProxyAppServer.getInstance().getGarmentMgr().deleteWearerEmploymentAndWearer( idRemoved );
				}else{
					ProxyAppServer.getInstance().getGarmentMgr().deleteWearerEmployment( idRemoved );
				}
			}

			// The tab, the panel, the employment, the stored ID and both inventory maps are
			// removed at the same index, so they stay aligned position by position.
			employmentPanel.removeTabAt(index);
			// The removed panel is parked for reuse, and addEmploymentTab takes it back before it
			// falls back to the preallocated panels.
			removedPanels.add(panels.get(index));
			// The panel list shrinks to match the tabs.
			panels.remove(index);
			// Tabs from the removed index on are retitled with the " employmentPanel_TitleAt" text
			// plus their new one-based number.
			for( int i=index ; i < employmentPanel.getTabCount(); i++ ){
				employmentPanel.setTitleAt(i, res.getString(" employmentPanel_TitleAt")+String.valueOf(i+1));
			}
			employmentList.remove(index);
			// emplID only holds IDs of stored employments, so it is only shortened when the
			// removed employment had a positive ID.
			if(idRemoved > 0)
				emplID.remove(index);
				
			// <remove list from wearerInventory list>
			inventoryList.remove( Integer.toString(index) );
			// remove the standard inventory list of the wizard
			stdInventoryList.remove( Integer.toString(index) );

			// The table drops its own copy for this index and is told how many tabs remain.
			wearerInventoryTable.removeInventory(index, employmentPanel.getTabCount());
			// move all lists that are above this index 1 step downwards
			ArrayList inventories = null;
			ArrayList stdInventories = null;
			// Keys above the removed index are shifted down by one so that key "i" again matches
			// tab i; with three tabs and index 0 removed, "1" becomes "0" and "2" becomes "1", and
			// the loop reads up to the old last key because the tab count has already dropped by
			// one.
			for( int i=index+1 ; i <= employmentPanel.getTabCount() ; i++){
				inventories = (ArrayList)inventoryList.remove(Integer.toString(i));
				inventoryList.put(Integer.toString(i-1), inventories);
				stdInventories = (ArrayList)stdInventoryList.remove(Integer.toString(i));
				stdInventoryList.put(Integer.toString(i-1), stdInventories);				
			}

			// If emplID still covers the now-selected tab, the inventories are reloaded from the
			// server. Otherwise the unsaved list kept under that tab's key is shown instead.
			if(emplID.size() > employmentPanel.getSelectedIndex()){
				try{
					wearerInventoryTable.setRedisplayFields(customer, (WearerEmployment)employmentList.get(employmentPanel.getSelectedIndex() ));
					// The employment is fetched fresh by its stored ID, not taken from
					// employmentList.
					WearerEmployment we = (WearerEmployment)ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment( ((Long)emplID.get(employmentPanel.getSelectedIndex())).longValue() );
					ArrayList inventoriesOfEmployment = we.getWearerInventories();
					if( inventoriesOfEmployment != null && inventoriesOfEmployment.size() > 0 ){
						WearerInventory wi = null;
						Iterator it = inventoriesOfEmployment.iterator();
						while( it.hasNext() ){
							wi = (WearerInventory)it.next();
							// In duplicate mode the loaded inventories are first prepared with
							// setValuesForDuplicateMode before they are rebound to the employment.
							if( getMode() == 4) {
								setValuesForDuplicateMode(wi);
							}								
							wi.setWearerEmployment(we);
						}
					}

					wearerInventoryTable.getTableModel().populate(inventoriesOfEmployment);
				}catch (Exception ex){
					wearerInventoryTable.clearTable();
					ExceptionHandler.handleWithDialog(ex, res.getString("Failed_to_populate"));
				}

			}else{
				// wearer stays in add mode & no inventory is added to database yet

				wearerInventoryTable.setRedisplayFields(customer, (WearerEmployment)employmentList.get(employmentPanel.getSelectedIndex() ));
				ArrayList list = (ArrayList)inventoryList.get(Integer.toString(employmentPanel.getSelectedIndex()));

				if( list != null && list.size() != 0 ){
					WearerEmployment we = (WearerEmployment) employmentList.get( employmentPanel.getSelectedIndex() );
					Iterator it = list.iterator();
					WearerInventory wi = null;
					while( it.hasNext() ) {
						wi = (WearerInventory)it.next();
						wi.setWearerEmployment(we);
					}
					wearerInventoryTable.getTableModel().populate(list);						
				}
			}
			// The counter is decremented only after all the lists have been realigned, because
			// earlier steps index with the old positions.
			no--;
			WearerEmployment we = null;
			// map panels to updated employment list.
			for(int i=index; i < employmentList.size(); i++){
				we = (WearerEmployment) employmentList.get(i);
				if( i == index ) {
					EmploymentPanel panel = (EmploymentPanel)panels.get(index);
					panel.txtPrice.setParentPO(we);
					panel.txtPrice.setCustomer(customer);
					// A panel that now shows a stored employment loads its price from the database
					// in mode 2; an unsaved employment shows the price held in memory in mode 1.
					if( we.getID() > 0 ) { //exists in database
						panel.txtPrice.setMode(2);
						panel.txtPrice.refresh();
					}else{
						panel.txtPrice.setMode(1);
						panel.txtPrice.refresh(we.getActualPrice(), we.getDefaultPrices());
					}
				}
				// Every employment after the removed one moves down one sequence number, which
				// keeps the sequence numbers matching tab order.
				we.setSequenceNumber( (short) (we.getSequenceNumber() - 1) );
			}
		} catch (Exception ex) {
			idRemoved = -1;
			ExceptionHandler.handleWithDialog(ex, res.getString("Employment_could_not"));
		}
		if(enableWizard(employmentPanel.getSelectedIndex())) {
		    wearerInventoryTable.btnWizard.setEnabled(true);
		    wearerInventoryTable.setShowWizardButton(true);
		}else{
		    wearerInventoryTable.btnWizard.setEnabled( false );
		    wearerInventoryTable.setShowWizardButton(false);
		}
		wearerInventoryTable.setNrEmployments(employmentList == null ? 0 : employmentList.size());
		// In duplicate mode idRemoved is reset to -1 because nothing was deleted on the server.
		if( getMode() == 4) {
			idRemoved = -1;
		}
		// The return value is true once a single employment remains.
		return (no == 1);
	}

   /**
    * Refreshes the delivery group, not for a newly added employment.
    * @param panel
    * @param no
    */
    private void refreshDeliveryGroup(EmploymentPanel panel, int no){
        // Delegates with addNewEmp false, so mode 2 keeps option 1 unless external lockers exist.
        this.refreshDeliveryGroup(panel, no, false);
    }

     
	/**
	 * refreshes the wearer delivery group when creating the wearerEmployment;
	 * depending on the settings the delivery options get adjusted.
	 * @param panel
	 * @param no
	 * @param addNewEmp
	 */
	private void refreshDeliveryGroup(EmploymentPanel panel, int no, boolean addNewEmp)
	{
	  // Options 1 to 3 start visible; option 4 is decided below from the main-customer delivery
	  // point.
	  panel.cmbWearerUses.setEnabled(true);
	  panel.cmbWearerUses.setOptionVisible(1, true);
	  panel.cmbWearerUses.setOptionVisible(2, true);
	  panel.cmbWearerUses.setOptionVisible(3, true);
	
      // With locker management and no main delivery point chosen, the first delivery point is
      // selected when one is missing, except while a tab is being added. The main delivery points
      // are then refreshed for that point.
      if( lockerManagement && panel.cmbMainCustDeliveryPoint != null && panel.cmbMainCustDeliveryPoint.getSelectedItem() == null ){
          if(!addEmploymentTab && panel.cmbDeliveryPoint != null &&  panel.cmbDeliveryPoint.getSelectedItem() == null  ){
              panel.cmbDeliveryPoint.setSelectedIndex(0);                                                
          }
        if( panel.cmbDeliveryPoint != null && panel.cmbDeliveryPoint.getSelectedItem() != null ){
		    panel.cmbMainCustDeliveryPoint.refreshMainCustDelPoint( ((DeliveryPoint)panel.cmbDeliveryPoint.getSelectedItem()).getID() );
		    panel.cmbMainCustDeliveryPoint.setSelectedIndex(0);
	    }
      }
		//external cupboard locker is only available for main customer type 3 if a main customer delivery point has been selected
		boolean usesExternalCupboardLocker = customer.getMainCustomerType() == 3 && panel.cmbMainCustDeliveryPoint != null && panel.cmbMainCustDeliveryPoint.getSelectedItem() != null;
		panel.cmbWearerUses.setOptionVisible(4,usesExternalCupboardLocker);

        // Bank and locker start editable; locker management makes them pick-only further down.
        panel.cmbBank.setEditable(true);
	    panel.cmbLocker.setEditable(true);
	    if(lockerNumberNumericSS == 1) {
             panel.cmbLocker.setAllowOnlyDigits();
	    }

		if (lockerManagement) {
			// Option 4 (external cupboard locker) is only selected when a main delivery point
			// exists; otherwise option 1 is used. Bank and locker become read-only under locker
			// management.
			int lockerSelectedOption = usesExternalCupboardLocker ? 4 : 1;
			// setDeliveryGroup runs before the option is set, so the fields match the option
			// chosen.
			setDeliveryGroup(panel, no, lockerSelectedOption);
			panel.cmbWearerUses.setSelectedOption(lockerSelectedOption);
			// The dispenser option stays only when the customer uses dispensers and lockers are
			// not obligated; the delivery point option only when not obligated.
			panel.cmbWearerUses.setOptionVisible(2, (useGarmentDispenser && !lockerManagementObligated) );
			panel.cmbWearerUses.setOptionVisible(3, !lockerManagementObligated);
			if (customer.getMainCustomerType() == 3) {
					if (getMode() == 1) {
						setDeliveryGroup(panel, no, lockerSelectedOption);
						panel.cmbWearerUses.setOptionVisible(lockerSelectedOption, true);
						// Example: with a main delivery point the option is 4 and option 1 is
						// hidden; without one the option is 1 and option 4 is hidden.
						panel.cmbWearerUses.setOptionVisible(lockerSelectedOption == 1 ? 4 : 1, false);
						panel.cmbWearerUses.setSelectedOption(lockerSelectedOption);
					} else if (getMode() == 2) {
					        // In mode 2, option 4 is selected if external lockers are attached or
					        // if this is a newly added employment.
					        panel.cmbWearerUses.setSelectedOption(areExternalLockersAttached()  || addNewEmp ? 4 : 1);
					}
			}
			panel.cmbBank.setEditable(false);
			panel.cmbLocker.setEditable(false);

		} else {
			// Without locker management, option 2 is used when dispensers exist, and option 3
			// otherwise.
			if (useGarmentDispenser) {
				// Option 2 needs at least one dispenser in the panel's combo, otherwise option 3
				// is used.
				if (panel.cmbGarmentDispenser.getItemCount() > 0) {
					setDeliveryGroup(panel, no, 2);
					panel.cmbWearerUses.setSelectedOption(2);
				} else {
					setDeliveryGroup(panel, no, 3);
					panel.cmbWearerUses.setSelectedOption(3);
				}
			} else {
				panel.cmbWearerUses.setOptionVisible(2, false);
				setDeliveryGroup(panel, no, 3);
				panel.cmbWearerUses.setSelectedOption(3);
			}
		}
	}

	
    /**
     * Set by load and by a panel's function selection, and read by the inventory wizard.
     */
    public void setStandardInventoriesList(ArrayList wearerInventoriesList){
        this.standardInventoriesList = wearerInventoriesList;
    }

	
    public ArrayList getStandardInventoriesList(){
        return this.standardInventoriesList;
    }

    
	/**
	 * Disables the wearer flag combo and its date when there are no flags; it never enables them
	 * again.
	 */
	private void disableFlag() {
		  if( cmbFlag.getItemCount() < 1 ){
			  cmbFlag.setEnabled(false);
			  dfFlagStartDate.setEnabled(false);
		  }
	}

	/**
	 * The index no refers to employmentList, i.e. the tab index.
	 */
	boolean enableWizard(int no) {

	    // A negative index, such as -1 when no tab is selected, or an empty list, disables the
	    // wizard.
	    if( employmentList.isEmpty() || no < 0 )
	        return false;
	    
	    WearerEmployment wempl = (WearerEmployment) employmentList.get(no);
	    
        if( wempl == null ) {
		        return false;
		}        
		// The wizard stays enabled until all standard products have been added.
		return(!wempl.isAllStdProductsAdded());

	}




    
    /**
     * Enables or disables the dispenser fields of the employment panels
     * depending on whether the Wearer is marked as dummy for pool or not
     * 
     * @param isDummyPool : Whether the Wearer is marked as dummy for pool or not
     */
    void actionDummyForPoolSelected(boolean isDummyPool) {
    	
        // Access level 1 keeps the checkbox read-only; later steps may also disable it but never
        // re-enable it.
        cbDummyForPool.setEnabled(getAccessLevel() != 1);

        // Assumes panels holds one EmploymentPanel per tab in the same order, so tab index i is
        // also the key of that employment's inventory list.
        for(int i=0; i < employmentPanel.getTabCount(); i++){
            // The panel at the same index as the tab.
            EmploymentPanel ep = (EmploymentPanel)panels.get(i);
            
            // Only employments whose wearer-use option is 2 are touched; the other panels keep
            // their dispenser state.
            if (ep.cmbWearerUses.getSelectedOption() == 2) {
                if (isDummyPool){
                    ep.txtDispenseCredit.setEnabled(false);
                    // A dummy pool wearer always gets zero dispense credit, not just a locked
                    // field.
                    ep.txtDispenseCredit.setIntValue(0);
                }else{
	
                    if (getAccessLevel() == 1) {
                       ep.txtDispenseCredit.setEnabled(false);
                    } else {
                       ep.txtDispenseCredit.setEnabled(true);
                    }
                    
                    // For a regular wearer the function handling runs without applying its default
                    // credit (false), and returns early if the function is unchanged.
                    ep.actionWearerFunctionSelected(false);
                }

                // With a dummy pool wearer the dispenser stays editable only while nothing is
                // chosen yet, so an existing choice cannot be changed.
                ep.cmbGarmentDispenser.setEnabled( !isDummyPool || ep.cmbGarmentDispenser.getSelectedItem() == null );
                
                //prevents selecting "Dummy" once the employment has any inventory
                if ((inventoryList.get(Integer.toString(i)) != null) && ((ArrayList)inventoryList.get(Integer.toString(i))).size() > 0){
                	cbDummyForPool.setEnabled(false);
                }
            }
        }
    }

    /**
     * Hides or shows the correct fields in the EmploymentPanel for the given delivery group
     * using a switch statement
     *   
     * @param we : Employment panel (it represents every Wearer's delivery group tab)
     * @param deliveryGroupID : Delivery group ID
     */
	private void setDeliveryGroup(EmploymentPanel we, int number, int deliveryGroupID) {

        // Keeps the changed flag as it was before the fields are refreshed
        boolean somethingChanged = isSomethingChanged();

        // All the dispenser and card number fields start hidden
        we.lblDispenserCredit.setVisible(false);
        // Every call starts from all dispenser and card fields hidden; each case below only shows
        // what its group needs.
        we.cmbGarmentDispenser.setVisible(false);
        we.txtDispenseCredit.setVisible(false);
        we.lblCardNumber.setVisible(false);
        we.txtCardNumber.setVisible(false);
        
        // The selected delivery point decides what can be refreshed
        DeliveryPoint dp = (DeliveryPoint)we.cmbDeliveryPoint.getSelectedItem();
        
        // Without a delivery point nothing is refreshed, only the cupboard/locker visibility is set
        if(dp == null){
            // The fields 'Cupboard/Locker' will be visible only for 'Cupboard/Locker' or 'Cupboard/Area' delivery groups
        	if (((deliveryGroupID == 1)) || ((deliveryGroupID == 4))){
        		// Groups 1 and 4 keep the cupboard/locker fields visible even before a delivery
        		// point is chosen.
        		we.lblCupboardLocker.setVisible(true);
                we.cmbBank.setVisible(true);
                we.cmbLocker.setVisible(true);
        	}else{     
                we.lblCupboardLocker.setVisible(false);
                we.cmbBank.setVisible(false);
                we.cmbLocker.setVisible(false);
        	}

            // Returning here skips the changed-flag restore at the end, which is safe only because
            // nothing above alters field values.
            return;
        }

        // Obtains the ID of the selected delivery point
        long deliveryPointId = dp.getID();
        
        // Previous selections, restored after the refresh when still available
        Object prevBank = null;
        // Both remain null for groups 2 and 3, which never read them.
        Object prevLocker = null;

        // Resets the colour of the cupboard/locker renderers
        ((BankComboBox.BankComboBoxRenderer)we.cmbBank.getRenderer()).setColor(null);
        ((LockerComboBox.LockerComboBoxRenderer)we.cmbLocker.getRenderer()).setColor(null);
        
        // An empty combo can still show stale edited text, so the selection and the editor text
        // are both cleared.
        if (we.cmbBank.getItemCount() == 0){
        	we.cmbBank.setSelectedItem(null);
        	
        	// Clears the text of the cmbBank ComboBox, otherwise this one would remember and still show, when changing a delivery group, the
        	// value of the cmbBank ComboBox (edit) even though is not anything available on this combo
            ((JTextField)we.cmbBank.getEditor().getEditorComponent()).setText(null);
        }
        
        if (we.cmbLocker.getItemCount() == 0){
        	we.cmbLocker.setSelectedItem(null);
        	
    	    	// Clears the text of the cmbLocker ComboBox, otherwise this one would remember and still show, when changing a delivery group, the
    	    	// value of the cmbLocker ComboBox (edit) even though is not anything available on this combo
         ((JTextField)we.cmbLocker.getEditor().getEditorComponent()).setText(null);
        }    
   
        // Group IDs: 1 cupboard/locker, 2 garment dispenser, 3 delivery point, 4 cupboard/area
        // from the sort centre; any other ID leaves everything hidden.
        switch(deliveryGroupID){
	        
	    	// The fields 'Cupboard/Locker' will be visible only for 'Cupboard/Locker' delivery groups
			case 1:

				// 'Cupboard/Locker' sections will be visible
			    we.lblCupboardLocker.setVisible(true);
			    we.cmbBank.setVisible(true);
			    we.cmbLocker.setVisible(true);
			    
			    // Cupboard panel (cmbBank) is mandatory
				we.cmbBank.setNotNull(true);
				
				// Auxiliary prev... var for local use
				prevBank = we.cmbBank.getSelectedItem();
				// Captured before the refresh so the user's choice survives if the new list still
				// contains it.
				prevLocker = we.cmbLocker.getSelectedItem();

				// Without a customer no refresh runs and the combos keep their old contents.
				if(customer != null){
					// If the Wearer exists and it's not a new/unsaved one
					if(wearer != null){

					    // We obtain the list of the cupboards available for this Wearer, customer and delivery point
                        we.cmbBank.refresh(customer.getID(), wearer.getID(), !lockerManagement, deliveryPointId);
						
						// Marks the cupboard/locker in red for main customer type 3
						if (customer.getMainCustomerType() == 3){

							// If there's a delivery point, also a value in the combo box has to be selected
							if (we.cmbMainCustDeliveryPoint != null && we.cmbMainCustDeliveryPoint.getSelectedItem() != null){


                                // Adds the red colour to the panels of the cupboard and locker
								((BankComboBox.BankComboBoxRenderer)we.cmbBank.getRenderer()).setColor(ABSStyleProperties.NEW_RED_COLOR);
								((LockerComboBox.LockerComboBoxRenderer)we.cmbLocker.getRenderer()).setColor(ABSStyleProperties.NEW_RED_COLOR);
							}
						}

					}
					// It's a new unsaved Wearer (doesn't exist in the DDBB yet)
					else {

					    // Same statement to refresh if it's a new Wearer (ID -1)
					    we.cmbBank.refresh(customer.getID(), !lockerManagement, deliveryPointId);
					}

				    // Keeps the old cupboard if still offered, otherwise falls back to the first
				    // entry; an empty list leaves no selection.
				    if(((BankComboModel)we.cmbBank.getModel()).getIndexOf(prevBank) != -1 ){
				    	we.cmbBank.setSelectedItem(prevBank);
				    } else if (we.cmbBank.getItemCount() > 0){
				    	we.cmbBank.setSelectedIndex(0);
				    }
				}
				
				// If there's only one choice of cupboard/banks available to choose, it's automatically selected
				if (we.cmbBank.getItemCount()==1){
				    we.cmbBank.setSelectedIndex(0);
				}
				
				// Cupboard Locker's combo box is mandatory (as being a 'Cupboard/Locker' delivery group)
				we.cmbLocker.setNotNull(true);
				
			    // Refresh cmbLocker field ONLY if there's a cupboard/bank selected and the locker selection differs from the previous one
				if((we.cmbBank.getSelectedItem() != null)  && (!((String)we.cmbBank.getSelectedItem()).isEmpty()) && ((prevLocker == null) || !prevLocker.equals(we.cmbLocker.getSelectedItem()))){

				    // If the Wearer exists and it's not a new/unsaved one
				    if (wearer != null){

                        // We obtain the list of the lockers available for this Wearer for the selected cupboard/bank combo box, Customer ID and Delivery Point ID
                        we.cmbLocker.refresh(customer.getID(), (String)we.cmbBank.getSelectedItem(), wearer.getID(), !lockerManagement, deliveryPointId, (String)(prevLocker));
					}
				    else{//For a new Wearer (ID == -1)
				        // We obtain the list of the lockers available for this Wearer for the selected cupboard/bank combo box, Customer ID and Delivery Point ID
				        we.cmbLocker.refresh(customer.getID(), (String)we.cmbBank.getSelectedItem(), !lockerManagement, deliveryPointId);
				    }
				    
				    // Same restore-or-first rule as for the cupboard.
				    if(((LockerComboModel)we.cmbLocker.getModel()).getIndexOf(prevLocker) != -1 ){
				    	we.cmbLocker.setSelectedItem(prevLocker);
				    } else if (we.cmbLocker.getItemCount() > 0){
				    	we.cmbLocker.setSelectedIndex(0);
				    }
				}
				
				// If there's only one choice of lockers available to choose, it's automatically selected
				if (we.cmbLocker.getItemCount()==1){
				    we.cmbLocker.setSelectedIndex(0);
				}
				
				// If the cupboard/bank combo box has no selected item, the locker's previous bank is cleared
				if (we.cmbBank.getSelectedItem() == null){
					// Clearing the remembered cupboard makes the next cupboard choice count as a
					// change for the locker combo.
					we.cmbLocker.prevBank = null;
				}

				// Garment Dispenser and Card Number are not mandatory
				we.cmbGarmentDispenser.setNotNull(false);
				we.txtCardNumber.setNotNull(false);

				break;

			// The fields 'Garment Dispenser panel (lblGarmentDispenser/cmbGarmentDispenser) and Card Number (txtCardNumber) will be visible only for 'Garment Dispenser' delivery groups
			case 2:

				// 'Garment Dispenser' fields will be visible
			    we.lblDispenserCredit.setVisible(true);
			    // The dispenser, credit and card fields appear together, and bank and locker stop
			    // being required.
			    we.cmbGarmentDispenser.setVisible(true);
			    we.txtDispenseCredit.setVisible(true);
			    
			    // 'Cupboard/Locker' fields are hidden
			    we.lblCupboardLocker.setVisible(false);
			    we.cmbBank.setVisible(false);
			    we.cmbLocker.setVisible(false);

			    // Card number field will be visible
			    we.lblCardNumber.setVisible(true);
	            we.txtCardNumber.setVisible(true);
	            
	            // Cupboard panel (cmbBank) is not mandatory
	            we.cmbBank.setNotNull(false);
	            we.cmbLocker.setNotNull(false);  

	            // The Garment Dispenser Panel is mandatory when there are dispensers
			    if (we.cmbGarmentDispenser.getItemCount()>0){
			    	we.cmbGarmentDispenser.setNotNull(true);

			    	// If there's only one choice of dispensers available to choose, it's automatically selected
			    	if (we.cmbGarmentDispenser.getItemCount()==1){
					    we.cmbGarmentDispenser.setSelectedIndex(0);
					}
			    	
			        // The dispenser credit field is not editable when the Wearer is dummy for pool
			        if (!wearer.isDummyForPool()){
			            // The function handling with true applies the function's default dispense
			            // credit.
			            we.txtDispenseCredit.setEnabled(true);
			            we.actionWearerFunctionSelected(true);
			        }else{
			            we.txtDispenseCredit.setEnabled(false);
			        }
			    }
		    
	            // Auxiliary var, to hold the selection during the refresh
                Object lockerSelected = we.cmbGarmentDispenser.getSelectedItem();
                
                // We obtain the list of the garment dispensers available for this Wearer for the combo box (Customer ID and Delivery Point ID)
                we.cmbGarmentDispenser.refresh(customer.getID(), deliveryPointId);
			    
			    // If there aren't any available Garment Dispensers to choose combo box is disabled...
				if (we.cmbGarmentDispenser.getItemCount() == 0){
				    we.cmbGarmentDispenser.setEnabled(false);
				}
				// ... but if there are, it's editable in add mode or when the Wearer is not dummy for pool
				else{
				    // In add mode (1) the dispenser is always editable, whatever the dummy
				    // checkbox says.
				    we.cmbGarmentDispenser.setEnabled(getMode() == 1 || !cbDummyForPool.isSelected());
				}
				
				// We assign again the reference to the selected item that we stored
		        we.cmbGarmentDispenser.setSelectedItem(lockerSelected);
				
				break;

			// The field 'Delivery Point panel (lblDeliveryPoint/cmbDeliveryPoint) will be visible only for 'Delivery Point' delivery groups
			case 3:

				// 'Delivery Point' field will be visible
			    we.lblDeliveryPoint.setVisible(true);
			    we.cmbDeliveryPoint.setVisible(true);
			    
			    // Cupboard panel (cmbBank) is not mandatory
	            we.cmbBank.setNotNull(false);
			    we.cmbLocker.setNotNull(false);
				
				// 'Cupboard/Locker' fields are hidden
			    we.lblCupboardLocker.setVisible(false);
			    we.cmbBank.setVisible(false);
			    we.cmbLocker.setVisible(false);

			    // Garment Dispenser panel (and Card Number) will be not mandatory
			    we.cmbGarmentDispenser.setNotNull(false);
				we.txtCardNumber.setNotNull(false);
			    
                // Combo box is mandatory
			    we.cmbDeliveryPoint.setNotNull(true);
			    
			    // If there's only one choice of delivery point available to choose, it's automatically selected
			    if (we.cmbDeliveryPoint.getItemCount()==1){
			    	we.cmbDeliveryPoint.setSelectedIndex(0);
			    }
			    
			    break;
			    
			// The cupboard/locker fields, filled from the sort centre, will be visible for 'Cupboard/Area' delivery groups
			case 4:

				// 'Cupboard/Locker' sections will be visible
			    we.lblCupboardLocker.setVisible(true);
			    we.cmbBank.setVisible(true);
			    // Group 4 lists come from the sort centre, so both combos are pick-only and free
			    // text is not allowed.
			    we.cmbBank.setEditable(false);
			    we.cmbLocker.setVisible(true);
			    
			 // We use always the Sort Centre as origin for retrieving the cupboards/lockers, not the customer (for delivery group 'Cupboard/Area')
				we.cmbLocker.setEditable(false);
			    
			    // Cupboard panel is mandatory
				we.cmbBank.setNotNull(true);
				
				// For this group the delivery point comes from the main customer's combo, not the
				// panel's own one; -1 means none is chosen.
				if (we.cmbMainCustDeliveryPoint.getSelectedItem() != null){
					// Example: main delivery point 12 selected gives deliveryPointId 12 for the
					// sort-centre lookup.
					deliveryPointId = ((DeliveryPoint)we.cmbMainCustDeliveryPoint.getSelectedItem()).getID();
				}else{
					deliveryPointId = -1L;
				}
				
				// Auxiliary prev... var for local use
				prevBank = we.cmbBank.getSelectedItem();
				prevLocker = we.cmbLocker.getSelectedItem();

				if(customer != null){

					// A customer without a sort centre gets no refresh, and the combos keep their
					// previous lists.
					if (customer.getSortCustomer() != null){
						
						// If the Wearer exists and it's not a new/unsaved one
						if(wearer != null){ 
	
							// We obtain the list of the cupboards available for this Wearer for the combo box 'Cupboard'
							we.cmbBank.refresh(customer.getSortCustomer().getID(), wearer.getID(), !lockerManagement, deliveryPointId, true);
						    	
						}
						// It's a new unsaved wearer (doesn't exist in the DDBB yet)
						else{
							// Same statement to refresh if it's a new Wearer (ID -1)
							we.cmbBank.refresh(customer.getSortCustomer().getID(), !lockerManagement, deliveryPointId);
						}
					}

				    if(((BankComboModel)we.cmbBank.getModel()).getIndexOf(prevBank) != -1 ){
				    	we.cmbBank.setSelectedItem(prevBank);
				    } else if (we.cmbBank.getItemCount() > 0){
				    	we.cmbBank.setSelectedIndex(0);
				    }
				}
				
				// If there's only one choice of cupboard/banks available to choose, it's automatically selected
				if (we.cmbBank.getItemCount()==1){
				    we.cmbBank.setSelectedIndex(0);
				}
				
				// Cupboard Locker's combo box is mandatory (as being a 'Cupboard/Area' delivery group)
				we.cmbLocker.setNotNull(true);
				
			    // Refresh the cmbLocker panel ONLY if there's a cupboard/bank selected
				if((we.cmbBank.getSelectedItem() != null)  && (!((String)we.cmbBank.getSelectedItem()).isEmpty())){
					
					if (customer.getSortCustomer() != null){
					
						// If the Wearer exists and it's not a new/unsaved one
					   if (wearer != null){

							// We obtain the list of the lockers of the sort centre available for this Wearer
					    	we.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)we.cmbBank.getSelectedItem(), wearer.getID(), !lockerManagement, deliveryPointId, (String)(we.cmbLocker.getSelectedItem()), true);
						}
					   else{ //It's a new unsaved wearer (doesn't exist in the DDBB yet)
						   
						    // Same statement to refresh if it's a new Wearer (ID -1)
						    we.cmbLocker.refresh(customer.getSortCustomer().getID(), (String)we.cmbBank.getSelectedItem(), !lockerManagement, deliveryPointId);   
					   }
					}
				    
				    if(((LockerComboModel)we.cmbLocker.getModel()).getIndexOf(prevLocker) != -1 ){
				    	we.cmbLocker.setSelectedItem(prevLocker);
				    } else if (we.cmbLocker.getItemCount() > 0){
				    	we.cmbLocker.setSelectedIndex(0);
				    }
				}
				
				// If there's only one choice of lockers available to choose, it's automatically selected
				if (we.cmbLocker.getItemCount()==1){
				    we.cmbLocker.setSelectedIndex(0);
				}
				
				// If the cupboard/bank combo box has no selected item, the locker's previous bank is cleared
				if (we.cmbBank.getSelectedItem() == null){
					we.cmbLocker.prevBank = null;
				}
				
				// Garment Dispenser panel (and Card Number) will be not mandatory
			    we.cmbGarmentDispenser.setNotNull(false);
				we.txtCardNumber.setNotNull(false);

				break;

			default:
				break;
        }
        // Restores the flag saved on entry so that refreshing the panel never counts as an edit by
        // the user.
        setSomethingChanged(somethingChanged);
    }

    /**
     * Sets the current employment as the form's object and clears the cached lists
     */
    private void setMyObject(){

        // When currentSeq is past the end of the list, a fresh employment is used instead, so the
        // form always has a current object.
        if(employmentList.size() <= currentSeq){
            // The size call above already needs employmentList, so this null check can never be
            // false.
            if(employmentList != null)
                employmentList.clear();
            if(lockerList != null)
                lockerList.clear();
            if(inventoryList != null)
                inventoryList.clear();
            if(stdInventoryList != null)
                stdInventoryList.clear();
            wearerInventoryTable.clearInventory();

            // A fresh employment linked to the wearer becomes the current object.
            WearerEmployment we = new WearerEmployment();
            we.setWearer(wearer);
            setCurrentObject(we);

            return;
        }

        // The chosen employment is taken before the list is cleared; clearing first would lose it.
        WearerEmployment we = (WearerEmployment)employmentList.get(currentSeq);
        we.setWearer(wearer);
        setCurrentObject(we);

        if(employmentList != null)
            employmentList.clear();
        if(lockerList != null)
            lockerList.clear();
        if(inventoryList != null)
            inventoryList.clear();
        if(stdInventoryList != null)
            stdInventoryList.clear();
        wearerInventoryTable.clearInventory();
    }

    /**
     * Used by the panel combo listeners to mark the form changed.
     */
    void somethingChanged(){
        setSomethingChanged(true);
    }

    /**
     * Uses a "First Name" and "Last Name" logic if the wearer name definition parameter is set to '0'
     * 
     */
    void setSearchName() {

        // Mode 1 is add mode: only a new wearer gets its derived names and a new temporary object.
        if (getMode() == 1){

            String fullName = txtFullName.getText();

            if (fullName!=null){
                // Splits on the first space: "Ann Marie Lee" gives first name "Ann"; with no
                // space, or a leading space, the whole text is used.
                int i = fullName.indexOf(" ");

                // Definition 0 always overwrites the emblem name; other definitions fill it only
                // when it is blank or "?" and emblem option 7 (manual) is not chosen.
                if (ssWearerNameDefinition == 0) {
                    if (i > 0) {
                        txtFirstName.setText(fullName.substring(0,i));
                    } else {
                        txtFirstName.setText(fullName);
                    }

                    if (defaultEmblemName == 1){

                        if (i > 0) {
                            txtEmblemName.setText(fullName.substring(0,i));
                        } else {
                            txtEmblemName.setText(fullName);
                        }

                    } else if (defaultEmblemName == 2){
                        txtEmblemName.setText(fullName);
                    } else if (defaultEmblemName == 3){
                        if (i > 0) {
                            // Last name here means everything after the first space: "Ann Marie
                            // Lee" gives "Marie Lee".
                            txtEmblemName.setText(fullName.substring(i + 1));
                        } else {
                            txtEmblemName.setText(fullName);
                        }
                    }

                } else {
                    //Default Emblem Name Parameter = Full First Name
                    if (defaultEmblemName == 1){
                        if (isEmptyEmblem() && !isManualEmblem()){
                            if (i > 0) {
                                txtEmblemName.setText(fullName.substring(0,i));
                            } else {
                                txtEmblemName.setText(fullName);
                            }
                        }
                    } else if (defaultEmblemName == 2){
                     	//Default Emblem Name Parameter = Full Name
                        if (isEmptyEmblem() && !isManualEmblem()){
                            txtEmblemName.setText(fullName);
                        }
                    }

                    //Default Emblem Name Parameter = Full Last Name
                    if (defaultEmblemName == 3){
                        if (isEmptyEmblem() && !isManualEmblem()){
                            if (i > 0) {
                                txtEmblemName.setText(fullName.substring(i + 1));
                            } else {
                                txtEmblemName.setText(fullName);
                            }
                        }
                    }
                }

                // The search name is the last word: "Ann Marie Lee" ends as "Lee". A leading space
                // stops the loop at once, keeping the whole text.
                while(i > 0){
                    fullName = fullName.substring(i + 1);
                    i = fullName.indexOf(" ");
                }

                txtSearchName.setText(fullName);
            }

            if(wearer == null){
                wearer = new Wearer();
            }
            
            // ID -1 marks the wearer as not yet saved.
            wearer.setID(-1L);
            // The wearer's number and name follow the fields, and the wearer is not a pool dummy
            // yet.
            wearer.setWearerNumber(txtWearerNumber.getValue());
            wearer.setFullName(txtFullName.getText());
            wearer.setDummyForPool(false);

            // Only the first tab gets the temporary employment (sequence 1) so that customer
            // inventory can load before anything is saved.
            if(employmentPanel.getSelectedIndex() == 0 ){
                // when first created, we need the first pane to load the customer items correctly
                wearer.setWearerNumber(txtWearerNumber.getValue());
                wearer.setFullName(txtFullName.getText());

                WearerEmployment we = new WearerEmployment(-1L);
                we.setSequenceNumber((short)1);
                we.setWearer(wearer);
                // The table gets the customer and a temporary employment with ID -1 and sequence
                // 1.
                wearerInventoryTable.setRedisplayFields(customer, we);
            }
        } else {
            // Outside add mode only the wearer's full name follows the field.
            wearer.setFullName(txtFullName.getText());
        }
    }

    
    /**
     * Reads the emblem option combo; without it, no emblem counts as manual.
     */
    private boolean isManualEmblem(){
        // Option 7 means the emblem name is typed by hand and is never filled in automatically.
        return cmbEmblemOption != null && cmbEmblemOption.getSelectedOption() == 7;
    }

    
    /**
     * A single "?" counts as empty, like null or an empty text.
     */
    private boolean isEmptyEmblem(){
        return 
            txtEmblemName.getText() == null ||
            txtEmblemName.getText().isEmpty() || 
            "?".equals(txtEmblemName.getText());
    }

    protected void actionShowWorkOrders() {
        // The dialog is reused only for the same wearer; otherwise the old one is destroyed so
        // that it does not keep showing another wearer's orders.
        if (dialogShowWorkOrders == null || dialogShowWorkOrders.wearer.getID()!=wearer.getID()){
            
            if (dialogShowWorkOrders != null){
                dialogShowWorkOrders.actionDestroy();
                dialogShowWorkOrders.dispose();
            }
            
            dialogShowWorkOrders = new WearerWorkOrdersDialog((Frame)getParentDataEntryForm(), this, wearer);
        }else{
            // The same wearer's dialog is reused and only its table reloaded.
            dialogShowWorkOrders.repopulateTable();
        }

        // The dialog is shown again and gets the focus.
        dialogShowWorkOrders.setVisible(true);
        dialogShowWorkOrders.requestFocus();
    }

    protected void actionBudgetInfo() {

        // Assumes the selected tab index also indexes employmentList.
        WearerEmployment we = (WearerEmployment)employmentList.get(employmentPanel.getSelectedIndex());
        // A dialog is reused only for the same employment ID.
        if (dialogBudgetInfo == null || dialogBudgetInfo.we == null ||dialogBudgetInfo.we.getID()!=we.getID()){
            
            if (dialogBudgetInfo != null){
                dialogBudgetInfo.actionDestroy();
                dialogBudgetInfo.dispose();
            }
            
            dialogBudgetInfo = new BudgetInfoDialog( (Frame)getParentDataEntryForm(), this, wearer, we );
            
        }else{
            
            // Copies the name from the form so that a reused dialog shows the current, possibly
            // unsaved, name.
            we.getWearer().setFullName(wearer.getFullName());
            dialogBudgetInfo.setWe(we);
            dialogBudgetInfo.repopulateTable(null);
            dialogBudgetInfo.refreshFields();
        }

        dialogBudgetInfo.setVisible(true);
        dialogBudgetInfo.requestFocus();
    }

    protected void actionWebSettings() {
        // Web settings always use the first employment, whichever tab is selected.
        WearerEmployment we = (WearerEmployment)employmentList.get(0);

        if (dialogWebSettings != null){
            dialogWebSettings.actionDestroy();
            dialogWebSettings.dispose();
        }

        // The customer is set on the wearer first because the dialog gets only the wearer.
        wearer.setCustomer(customer);
        dialogWebSettings = new WebSettingsDialog((Frame)getParentDataEntryForm(), this, wearer, we,
            getMode() == 1 || getMode() == 4);
        
        dialogWebSettings.setVisible(true);
        dialogWebSettings.requestFocus();
        
        // Opening the dialog always marks the form as changed, even if nothing is edited.
        somethingChanged();
    }

    /**
     * The generate button is off until processFinished runs.
     */
    public void processStarted() {
        // Blocks a second generation while one is running; processFinished sets the button again.
        btnGenerateInsetOrder.setEnabled(false);
    }

    /**
     * Re-evaluates the generate button with the cached valid list cleared (true), then the
     * show-work-orders button.
     */
    public void processFinished() {
        // Update button status
        checkConditionsGenerateWorkOrders(true);
        checkConditionsShowWorkOrders();
    }


    /**
     * Opens the generate dialog for the current wearer. New and duplicated records are saved
     * first, and any employment still flagged 'I' blocks it.
     */
    protected void actionGenerateWorkOrders(){
        
        // In add (1) or mode 4 the record is saved first; actionWorkOrder is true only while that
        // save runs, and a failed save cancels generation.
        if (getMode() == 1 || getMode() == 4){
            actionWorkOrder = true;
            if (!((JDataEntryDialog)getParentDataEntryForm()).actionSaveDontClose()){
                actionWorkOrder = false;
                return;
            }
            actionWorkOrder = false;
            // After a successful save the form continues in modify mode (2).
            setMode(2);
        }
        
        //check if employment is saved!
        for(Iterator i = employmentList.iterator(); i.hasNext();){
            WearerEmployment we = (WearerEmployment)i.next();
            // Flag 'I' marks an employment not yet saved; generating is refused until it is.
            if (we.getDbFlag() == 'I'){
                JOptionPane.showMessageDialog(this, res.getString("msgSave"));
                return;
            }
        }

        ArrayList currentWearerInventories = null;

        // Without a selection, the current employment's inventory is used; if there is none it
        // falls back to wearerInventories.
        if (!isWearerInventorySelection){
            // we do not have a selection, so retrieve the
            // available inventory for the selected employment
            currentWearerInventories = ((ArrayList)inventoryList.get(Integer.toString(currentSeq)));
        }

        try{
            // Any earlier dialog is disposed so only one generate dialog exists.
            if (dialogGenerateWorkOrder != null){
                dialogGenerateWorkOrder.dispose();
            }

            // The dialog gets only inventories whose product is defined, and that list is also
            // kept as wearerInventoriesValidToGenerateWorkOrder.
            wearerInventoriesValidToGenerateWorkOrder = filterWearerInventoriesByPlpcActive((currentWearerInventories != null ? currentWearerInventories : wearerInventories));

            // Besides the wearer and this form, the dialog gets the charged and free flags from
            // checkConditionsGenerateWorkOrders and the free-inventory setting; the other literal
            // arguments are fixed for this screen.
            dialogGenerateWorkOrder = new GenerateWorkOrderForm(
                (Frame)getParentDataEntryForm(),
                wearer,
                this,
                generateNotFreeInventory,
                generateFreeInventory,
                allowFreeInventorySetting,
                false,
                true,
                null,
                wearerInventoriesValidToGenerateWorkOrder,
                false,
                null,
                false,
                null,
                true,
                false,
                true,
                false);

            // The dialog logs its work under the "Wearer" screen name and hides the actual stock.
            dialogGenerateWorkOrder.setLogForScreen("Wearer");
            dialogGenerateWorkOrder.displayActualStock(false);
            // The requested date is set in advance only when the parent dialog's own form is a
            // JWearer.
            if(getParentDataEntryForm() instanceof WearerDialog &&
               ((WearerDialog)getParentDataEntryForm()).getPresentationObject() instanceof JWearer){
                //When it is coming from the wearer form then get the currently selected employment
                //and pre-set the requested date in the generate work order dialog
                dialogGenerateWorkOrder.setAttributesForRequestedDate(((JWearer)((WearerDialog)getParentDataEntryForm())
                            .getPresentationObject()).getCurrentWearerEmployment());
                dialogGenerateWorkOrder.resetReasonCode(false);
            }

        }catch (Exception ex){
            ExceptionHandler.handle(ex);
        }
    }


    /**
     * Works out which wearer inventories may get a work order and turns the generate-inset-order
     * button on for them. Eligibility is reset and set again on every WearerInventory it visits.
     * Passing true clears the cached valid list before each employment is filtered.
     */
    protected void checkConditionsGenerateWorkOrders(boolean resetWearerInventoriesValidToGenerateWorkOrder) {
        // The pool checkbox first follows the access level and is disabled below when any
        // employment has inventory.
        cbDummyForPool.setEnabled(getAccessLevel() != 1);
        ArrayList wemplIDs = new ArrayList();
        isWearerInventorySelection = false;
        try {
            // The setting is read on every call, so a change takes effect without reopening the
            // form.
            isWearerInventorySelection = ProxyAppServer.getInstance().getIntegerSettingValue("WEARERINVENTORYSELECTION") == 1;
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Error getting system setting WEARERINVENTORYSELECTION");
        }
        // The pool checkbox is locked as soon as any employment has inventory. The lookup key is
        // the sequence number minus one, as a string; sequence 1 uses key "0".
        for (int x = 0; x < employmentList.size(); x++) {
            WearerEmployment we = (WearerEmployment) employmentList.get(x);
            int i = we.getSequenceNumber() - 1;
            // This dereferences we before the null check below, so a null entry throws here. The
            // null check only guards the ID collection.
            if (inventoryList.get(Integer.toString(i)) != null && ((ArrayList) inventoryList.get(Integer.toString(i))).size() > 0) {
                cbDummyForPool.setEnabled(false);
            }
            if (we == null) {
                continue;
            }
            wemplIDs.add(Long.valueOf(we.getID()));
        }
        // The flags and the button are reset only past this point. Without a stock room they keep
        // whatever the previous call left.
        if (!hasStockRoom) {
            return;
        }
        // Uses the same list as employmentList.
        ArrayList wearerEmployments = employmentList;
        generateFreeInventory = false;
        generateNotFreeInventory = false;
        btnGenerateInsetOrder.setEnabled(false);
        // When opened from a dashboard, work orders are generated only in the customer's default
        // business unit.
        if (getParentPresObjGeneric() != null) {
            String className = getParentPresObjGeneric().getClass().getName();
            if (className.contains("Dashboard") && !ABSSettings.getCurrentBusinessUnit().equals(customer.getDefaultBU())) {
                return;
            }
        }
        // Without employments, or at access level 1, the button stays disabled.
        if (wearerEmployments == null || wearerEmployments.size() == 0) {
            return;
        }
        if (getAccessLevel() == 1) {
            return;
        }
        // A wearer whose inactive date is already past gets no work order generation.
        if (ABSUtil.compareSQLDates(wearer.getDateInactive(), new Date(System.currentTimeMillis())) < 0) {
            return;
        }
        // With the selection setting on, only the selected rows count, and the same list is used
        // for every employment. With nothing selected, the list is null and every employment is
        // skipped.
        if (isWearerInventorySelection && wearerInventoryTable.getTableModel().getDataArray() != null && wearerInventoryTable.getTableModel().getDataArray().size() > 0 && wearerInventoryTable.getTable().getSelectedRows() != null && wearerInventoryTable.getTable().getSelectedRows().length > 0) {
            int[] selected = wearerInventoryTable.getTable().getSelectedRows();
            if (selected.length > 0) {
                wearerInventories = new ArrayList();
                for (int i = 0; i < selected.length; i++) {
                    // Selected view rows are mapped to model rows so the choice still holds under
                    // sorting or filtering.
                    int wearerIndex = wearerInventoryTable.getTable().convertViewRowToModelRow(selected[i]);
                    if (wearerIndex >= 0) {
                        WearerInventory wi = (WearerInventory) wearerInventoryTable.getTableModel().getObjectAt(wearerIndex);
                        if (wi != null) {
                            wearerInventories.add(wi);
                        }
                    }
                }
            } else {
                wearerInventories = null;
            }
        } else if (isWearerInventorySelection) {
            wearerInventories = null;
        }
        // Each employment is filtered and checked; with the selection setting every pass uses the
        // same selected rows.
        for (int x = 0; x < wearerEmployments.size(); x++) {
            WearerEmployment we = (WearerEmployment) wearerEmployments.get(x);
            int index = we.getSequenceNumber() - 1;
            if (!isWearerInventorySelection) {
                wearerInventories = (ArrayList) inventoryList.get(Integer.toString(index));
            }
            if (wearerInventories == null) {
                continue;
            }
            // With the reset argument the cache is cleared for every employment, so quantities are
            // fetched for each.
            if (resetWearerInventoriesValidToGenerateWorkOrder) resetWearerInventoriesValidToGenerateWorkOrder();
            ArrayList newWearerInventoriesValidToGenerateWorkOrder = filterWearerInventoriesByPlpcActive(wearerInventories);
            // Ordered quantities are fetched from the server only when the filtered list differs
            // from the cached one. Otherwise the earlier quantityOrderedHash is reused.
            if (newWearerInventoriesValidToGenerateWorkOrder != null && !newWearerInventoriesValidToGenerateWorkOrder.equals(wearerInventoriesValidToGenerateWorkOrder)) {
                try {
                    quantityOrderedHash = ProxyAppServer.getInstance().getGarmentMgr().getOrderedQtyForWearerInventory(newWearerInventoriesValidToGenerateWorkOrder);
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
            wearerInventoriesValidToGenerateWorkOrder = newWearerInventoriesValidToGenerateWorkOrder;
            // This assumes the filter returned a list. A null from
            // filterWearerInventoriesByPlpcActive throws here.
            for (Iterator it = wearerInventoriesValidToGenerateWorkOrder.iterator(); it.hasNext(); ) {
                WearerInventory wi = (WearerInventory) it.next();
                // Every visited line starts ineligible and becomes eligible only through one of
                // the checks below.
                wi.setEligibleForWorkOrderGeneration(false);
                QuantityOrderedDTO qtyToBeOrdered = new QuantityOrderedDTO();
                // If the hash has no entry for wi, qtyToBeOrdered becomes null and the item stays
                // ineligible.
                if (quantityOrderedHash != null) {
                    try {
                        qtyToBeOrdered = (QuantityOrderedDTO) quantityOrderedHash.get(wi);
                    } catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                }
                // Only items inactive after currentDate qualify. They must also be personalized,
                // unless the pool checkbox is ticked. An item whose product conversion starts on
                // or before currentDate is skipped.
                if ((ABSUtil.compareSQLDates(wi.getDateInActive(), currentDate) > 0) && (cbDummyForPool.isSelected() || wi.isPersonalizedGarment())) {
                    if (wi.getStartDateProductConversion() != null && ABSUtil.compareSQLDates(wi.getStartDateProductConversion(), currentDate) <= 0) {
                        continue;
                    }
                    if (qtyToBeOrdered != null && qtyToBeOrdered.canBeOrdered(false)) {
                        // When called from a unique item, eligibility and the flags are still set,
                        // but the button is left untouched.
                        if (!calledFromUniqueItem) btnGenerateInsetOrder.setEnabled(true);
                        wi.setEligibleForWorkOrderGeneration(true);
                        generateNotFreeInventory = true;
                    }
                    // Free ordering needs the free-inventory setting. With the replace setting at
                    // 1 it checks canBeOrdered(true); at 0 it checks canBeOrderedChargeForFree
                    // instead.
                    if (allowFreeInventorySetting && allowReplaceFreeInventorySetting == 1 && qtyToBeOrdered != null && qtyToBeOrdered.canBeOrdered(true)) {
                        if (!calledFromUniqueItem) btnGenerateInsetOrder.setEnabled(true);
                        wi.setEligibleForWorkOrderGeneration(true);
                        generateFreeInventory = true;
                    }
                    if (allowFreeInventorySetting && allowReplaceFreeInventorySetting == 0 && qtyToBeOrdered != null && qtyToBeOrdered.canBeOrderedChargeForFree()) {
                        if (!calledFromUniqueItem) btnGenerateInsetOrder.setEnabled(true);
                        wi.setEligibleForWorkOrderGeneration(true);
                        generateFreeInventory = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the number of a work order for this product, size and finishing that has a line with
     * inventory trigger 6, in status 05, 10, 15, 20 or 25. The first order seen in status 20 or 25
     * is preferred over that line's own order. If none match, Integer.MIN_VALUE is returned as a
     * long.
     */
    public long getWOInProgressForProduct(ArrayList workOrdersLines, Product product, SizeDefinition size, FinishingMethod fin) {
        if (workOrdersLines == null || workOrdersLines.size() == 0 || product == null) {
            return Integer.MIN_VALUE;
        }
        long woInProgressID = -1;
        for (Iterator it = workOrdersLines.iterator(); it.hasNext(); ) {
            WorkOrderLine line = (WorkOrderLine) it.next();
            // Lines must match product, size and finishing method by ID.
            if ((line.getProduct().getID() == product.getID()) && (line.getSizeDefinition().getID() == size.getID()) && (line.getFinishingMethod().getID() == fin.getID())) {
                if (line.getWorkOrder().getStatus().getCode().equals("20") || line.getWorkOrder().getStatus().getCode().equals("25")) {
                    // Keeps only the first 20/25 order number found. -1 means none has been seen
                    // yet.
                    woInProgressID = woInProgressID < 0 ? line.getWorkOrder().getWorkOrderNumber() : woInProgressID;
                }
                if (line.getWorkOrder().getStatus().getCode().equals("15") || line.getWorkOrder().getStatus().getCode().equals("20") || line.getWorkOrder().getStatus().getCode().equals("25") || line.getWorkOrder().getStatus().getCode().equals("05") || line.getWorkOrder().getStatus().getCode().equals("10")) {
                    if (line.getReasonCode().getInventoryTrigger() == 6) {
                        // Example: a status 25 line of order 100 with trigger 1, then a status 10
                        // line of order 200 with trigger 6, returns 100.
                        return woInProgressID > 0 ? woInProgressID : line.getWorkOrder().getWorkOrderNumber();
                    }
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Sums the open quantity (ordered minus filled minus cancelled) of lines that match product,
     * size and finishing. With freeAmount true, only trigger-5 lines count; with false, trigger-5
     * lines are excluded. Example: 10 ordered, 4 filled, 1 cancelled adds 5. A null or empty list,
     * or a null product, gives 0.
     */
    public static int getAmountFromWorkOrderLines(ArrayList workOrdersLines, Product product, SizeDefinition size, FinishingMethod fin, boolean freeAmount) {
        if (workOrdersLines == null || workOrdersLines.size() == 0) {
            return 0;
        }
        if (product == null) return 0;
        int amount = 0;
        for (Iterator it = workOrdersLines.iterator(); it.hasNext(); ) {
            WorkOrderLine line = (WorkOrderLine) it.next();
            // inventory trigger 5 marks free lines
            if (freeAmount && line.getReasonCode().getInventoryTrigger() != 5 || (!freeAmount && line.getReasonCode().getInventoryTrigger() == 5)) continue;
            if (line.getProduct().getID() == product.getID() && line.getSizeDefinition().getID() == size.getID() && line.getFinishingMethod().getID() == fin.getID()) {
                amount += line.getQuantityOrdered() - line.getQuantityFilled() - line.getQuantityCancelled();
            }
        }
        return amount;
    }

    /**
     * Closing stops at the first child dialog that refuses. The work order dialog is cancelled and
     * the flag dialog disposed without asking.
     */
    @Override
    public boolean canCloseChildDialogs() {
        boolean retValue = super.canCloseChildDialogs();
        if (!retValue) {
            return false;
        }
        if (dialogShowWorkOrders != null && !dialogShowWorkOrders.actionClose()) {
            return false;
        }
        if (dialogBudgetInfo != null && !dialogBudgetInfo.actionClose()) {
            return false;
        }
        if (dialogGenerateWorkOrder != null) {
            dialogGenerateWorkOrder.actionCancel();
        }
        if (dialogFlagAttached != null) {
            dialogFlagAttached.dispose();
        }
        // Each panel's embroidery dialog is disposed; without the embroidery module the panels
        // have no button.
        for (Iterator i = panels.iterator(); i.hasNext(); ) {
            EmploymentPanel ePanel = (EmploymentPanel) i.next();
            if (ePanel.btnEmbroideryLettering != null) {
                ePanel.btnEmbroideryLettering.disposeDialog();
            }
        }
        return true;
    }

    /**
     * False makes the inventory table read-only (access level 1, mode 2) and disables the generate
     * and employment buttons. True re-runs the checks and restores edit access only at access
     * level 0. The ClassCastException is swallowed when the parent is not a WearerDialog.
     */
    public void enableButtonsForDateInactive(boolean bool) {
        if (!bool) {
            btnGenerateInsetOrder.setEnabled(bool);
            wearerInventoryTable.setAccessLevel(1);
            wearerInventoryTable.setMode(2);
            try {
                ((WearerDialog) getParentDataEntryForm()).btnAddEmpl.setEnabled(bool);
                ((WearerDialog) getParentDataEntryForm()).btnDelEmpl.setEnabled(bool);
            } catch (ClassCastException e) {
            }
        } else {
            checkConditionsGenerateWorkOrders(false);
            if (getAccessLevel() == 0) {
                wearerInventoryTable.setAccessLevel(0);
            }
            try {
                ((WearerDialog) getParentDataEntryForm()).enableEmploymentButtons();
            } catch (ClassCastException e) {
            }
        }
    }

    /**
     * Copies the date field into each employment's wearer, which mapObjectToScreen sets to the
     * form's wearer, and redisplays the table fields for the current employment.
     */
    public void setDateForEmployments(boolean setDateActive) {
        if (employmentList != null && employmentList.size() > 0) {
            Iterator it = employmentList.iterator();
            WearerEmployment we = null;
            while (it.hasNext()) {
                we = (WearerEmployment) it.next();
                if (we.getWearer() != null) {
                    if (setDateActive) {
                        we.getWearer().setDateActive(dfDateActive.getSQLDate());
                    } else {
                        we.getWearer().setDateInactive(dfDateInactive.getSQLDate());
                    }
                    // Only the employment shown in the current tab (sequence currentSeq + 1) gets
                    // its table fields redisplayed.
                    if (we.getSequenceNumber() == currentSeq + 1) {
                        wearerInventoryTable.setRedisplayFields(customer, we);
                    }
                }
            }
        }
    }

    /**
     * Writes the screen into the object first, with mapso set during the call. Any open garments
     * dialog is destroyed before a new one opens. Both show methods always pass the first
     * employment.
     */
    public void actionShowAllGarments() {
        mapso = true;
        mapScreenToObject(getCurrentObject());
        mapso = false;
        WearerEmployment we = (WearerEmployment) employmentList.get(0);
        we.setWearer(wearer);
        if (formWearerGarments != null) {
            formWearerGarments.actionDestroy();
            formWearerGarments.dispose();
        }
        // A null inventory is passed together with the selected tab index.
        formWearerGarments = new WearerGarmentsDialog((Frame) getParentDataEntryForm(), customer, we, null, this, employmentPanel.getSelectedIndex());
        formWearerGarments.setVisible(true);
    }

    /**
     * Like actionShowAllGarments, but passes the inventory of the selected table row.
     */
    public void actionShowGarments() {
        mapso = true;
        mapScreenToObject(getCurrentObject());
        mapso = false;
        WearerEmployment we = (WearerEmployment) employmentList.get(0);
        we.setWearer(wearer);
        if (formWearerGarments != null) {
            formWearerGarments.actionDestroy();
            formWearerGarments.dispose();
        }
        // Uses the single selected row. With no selection, the view row is -1 and the result
        // depends on the table's conversion.
        formWearerGarments = new WearerGarmentsDialog((Frame) getParentDataEntryForm(), customer, we, (WearerInventory) wearerInventoryTable.getTableModel().getObjectAt(wearerInventoryTable.getTable().convertViewRowToModelRow(wearerInventoryTable.getTable().getSelectedRow())), this, employmentPanel.getSelectedIndex());
        formWearerGarments.setVisible(true);
    }

    /**
     * Reads the checkbox, not the wearer object.
     */
    public boolean getDummyForPool() {
        return cbDummyForPool.isSelected();
    }

    /**
     * Only acts in mode 2. If any inventory has circulating stock, the user is warned and the pool
     * checkbox is flipped back.
     */
    private void checkInventories() {
        if (getMode() != 2) {
            return;
        }
        if (employmentList != null && employmentList.size() > 0) {
            WearerEmployment we = new WearerEmployment();
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                we = (WearerEmployment) it.next();
                ArrayList inventories = we.getWearerInventories();
                if (inventories != null) {
                    for (Iterator it2 = inventories.iterator(); it2.hasNext(); ) {
                        WearerInventory wi = (WearerInventory) it2.next();
                        if (wi.getCircInventory() > 0) {
                            JOptionPane.showMessageDialog(this, res.getString("msgDummyForPool"));
                            // Flipping the box back undoes the click that called this check.
                            cbDummyForPool.setSelected(!cbDummyForPool.isSelected());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Buys out the selected rows only if every one is leased. The first non-lease row aborts with
     * a message, and the user must confirm with Yes (0) before the buy-out thread starts.
     */
    protected void actionBuyOutLease() {
        ArrayList selWI = new ArrayList();
        int[] selected = wearerInventoryTable.getTable().getSelectedRows();
        if (selected == null || selected.length == 0) {
            JOptionPane.showMessageDialog(this, res.getString("msgNoWI"));
            return;
        }
        boolean find = false;
        for (int i = 0; i < selected.length; i++) {
            // The view row is mapped to the model row, so sorting does not change which line is
            // checked.
            WearerInventory wi = (WearerInventory) wearerInventoryTable.getTableModel().getObjectAt(wearerInventoryTable.getTable().convertViewRowToModelRow(selected[i]));
            if (!checkLeaseProductListPerCustomer(wi)) {
                find = true;
                break;
            } else {
                // Sets the customer on the inventory's department before the item is handed to the
                // buy-out thread.
                wi.getWearerEmployment().getDistributionPoint().getDepartment().setCustomer(customer);
                selWI.add(wi);
            }
        }
        if (find) {
            JOptionPane.showMessageDialog(this, res.getString("msgBuyOut"));
            return;
        }
        if (0 != JOptionPane.showConfirmDialog(this, res.getString("msgBuyOut2"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
            return;
        }
        try {
            new BuyOutThread(selWI).start();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgFailedBuyOut"));
        }
    }

    /**
     * Checks the product list entry valid today for this customer. Any lookup error is handled and
     * counted as not leased.
     */
    public boolean checkLeaseProductListPerCustomer(WearerInventory wi) {
        try {
            // Looks up the entry valid today for the inventory's product, size and finishing
            // method.
            ProductListPerCustomer plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customer.getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
            // billing method 5 is leasing
            if (plpc == null || plpc.getBillingMethod() != 5) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * True when any employment has an internal locker. store uses it to decide whether to ask
     * about releasing lockers.
     */
    public boolean areLockersAttached() {
        if (employmentList != null && employmentList.size() > 0) {
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.getLocker() != null) return true;
            }
        }
        return false;
    }

    /**
     * True when any employment has an external locker; store counts these only for main customer
     * type 3.
     */
    public boolean areExternalLockersAttached() {
        if (employmentList != null && employmentList.size() > 0) {
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.getExternalLocker() != null) return true;
            }
        }
        return false;
    }

    /**
     * The locker's delivery point takes over. If it has none, the distribution point's delivery
     * point is used.
     */
    public void releaseLockers() {
        if (employmentList != null && employmentList.size() > 0) {
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.getLocker() != null) {
                    we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                    // The locker is dropped after its delivery point has been taken over.
                    we.setLocker(null);
                    if (we.getDeliveryPoint() == null) we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                }
            }
        }
    }

    /**
     * Drops every external locker; internal lockers are left as they are.
     */
    public void releaseExternalLockers() {
        if (employmentList != null && employmentList.size() > 0) {
            for (Iterator it = employmentList.iterator(); it.hasNext(); ) {
                WearerEmployment we = (WearerEmployment) it.next();
                if (we.getExternalLocker() != null) we.setExternalLocker(null);
            }
        }
    }

    public void enableShowGarments(boolean b) {
        // Enabled only outside unique-item mode and modes 1 and 4.
        btnShowGarments.setEnabled(!calledFromUniqueItem && b && getMode() != 1 && getMode() != 4);
    }

    public void repopulateWearerInventoryGrid() {
        try {
            // Reloads from the server only when there are no unsaved edits. The flag pair stops
            // the reload from marking the form as changed.
            if (!isSomethingChanged()) {
                somethingChangedRepopWearerInvTbl = false;
                setCurrentObject(load(currentObject.getID()));
                somethingChangedRepopWearerInvTbl = true;
                setSomethingChanged(false);
            }
            Frame frame = getParentFrame();
            if (frame != null) {
                Point p = frame.getLocation();
                Dimension size = frame.getSize();
                // Restores the frame from minimized while keeping its position and size.
                frame.setState(Frame.NORMAL);
                frame.setLocation(p);
                frame.setSize(size);
                frame.setVisible(true);
            }
            wearerInventoryTable.requestFocus();
            // The first row is selected when the table has rows.
            if (wearerInventoryTable.getTableModel().getRowCount() > 0) wearerInventoryTable.getTable().setRowSelectionInterval(0, 0);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Reloads the flag lists and clears the customer IDs on all panel combos, then drops the
     * cached combo data.
     */
    @Override
    public void repopulateCombos() {
        repopulateCombos(true);
        // The cached combo data is cleared after the refresh so the next use fetches fresh lists.
        dataDep = null;
        dataCC = null;
        dataWF = null;
        dataDelp = null;
    }

    /**
     * Resets the customer and department IDs on every panel's combos to -1. With refreshFlags it
     * also reloads the wearer flags from the server.
     */
    public void repopulateCombos(boolean refreshFlags) {
        ArrayList allFlags = null;
        if (refreshFlags) {
            cmbFlag.refresh(1, "Wearer", true);
            allFlags = new ArrayList();
            allFlags.addAll(((IABSTableModel) cmbFlag.getModel()).getDataArray());
        }
        Iterator it = panels.iterator();
        ArrayList data = null;
        while (it.hasNext()) {
            EmploymentPanel panel = (EmploymentPanel) it.next();
            if (refreshFlags) {
                // The flag list is built once from the first panel, with auto flags removed, and
                // shared by the other panels.
                if (data == null) {
                    if (allFlags != null) {
                        ((IABSTableModel) panel.cmbFlagEmpl.getModel()).setDataArray(allFlags);
                    } else {
                        panel.cmbFlagEmpl.refresh(1, "Wearer", true);
                    }
                    panel.cmbFlagEmpl.removeAutoFlags();
                    data = ((IABSTableModel) panel.cmbFlagEmpl.getModel()).getDataArray();
                } else {
                    ((IABSTableModel) panel.cmbFlagEmpl.getModel()).setDataArray(data);
                }
            }
            // IDs of -1 make the combos reload for the next customer or department they are given.
            panel.cmbDeliveryPoint.setCustomerID(-1L);
            panel.cmbDepartment.setCustomerID(-1L);
            panel.cmbDistributionPoint.setDepartmentID(-1L);
            panel.cmbWearerFunction.setCustomerID(-1L);
        }
    }

    // fills the panel list up to five employment tabs, starting at tab number lastNo
    private void refreshPanels(int lastNo) {
        // Panel numbering continues from lastNo. If lastNo is already 5 or more, nothing is added.
        while (lastNo < 5) {
            EmploymentPanel ePanel = new EmploymentPanel(this);
            ePanel.setNoOfTab(lastNo++);
            panels.add(ePanel);
        }
        // removedPanels is replaced by an empty list, so parked panels are not reused after this.
        removedPanels = new ArrayList(5);
    }

    /**
     * Clears the remembered dispenser of the first noOfPanels panels.
     */
    private void reinitializePanels(int noOfPanels) {
        for (int i = 0; i < noOfPanels; i++) {
            EmploymentPanel ePanel = (EmploymentPanel) panels.get(i);
            ePanel.setInitialGarmentDispenser(null);
        }
    }

    public GarmentDispenser getSelectedGarmentDispenser() {
        GarmentDispenser selected = null;
        // Assumes the panel list follows tab order. The dispenser is returned only when its combo
        // exists and is visible; otherwise null.
        EmploymentPanel empPanel = (EmploymentPanel) panels.get(employmentPanel.getSelectedIndex());
        if (empPanel.cmbGarmentDispenser != null && empPanel.cmbGarmentDispenser.isVisible()) {
            selected = (GarmentDispenser) empPanel.cmbGarmentDispenser.getSelectedItem();
        }
        return selected;
    }

		
    /**
     * Indices into employmentList. A value of -1 is treated as the first employment, so the list
     * must hold at least one entry before this is called.
     */
    protected WearerEmployment getCurrentWearerEmployment()
    {
		
        // A sequence of -1 is reset to 0 here, so later reads of currentSeq also see the first
        // employment.
        if(currentSeq==-1)
            currentSeq = 0;
				
        return (WearerEmployment) employmentList.get(currentSeq);
    }

	
	
	/**
	 * Links the wearer inventories of every employment to that employment and
	 * fetches the server IDs of the inventories that are still new.
	 */
    public void refreshWearerInventoriesAfterCreate()
    {
		// inventoryList is keyed by the employment's index as a string ("0", "1", ...), not by its
		// ID. Reordering employmentList without rekeying the map would attach inventories to the
		// wrong employment.
		for (int j=0; j < employmentList.size(); j++) {
			WearerEmployment we = (WearerEmployment) employmentList.get(j);
			ArrayList wearerInventories = (ArrayList) inventoryList.get(Integer.toString(j));
			// Employments that have no inventory entry, or an empty one, are skipped.
			if (we != null && wearerInventories != null && wearerInventories.size() > 0) {
				for (int i=0; i < wearerInventories.size(); i++) {
					WearerInventory wi = (WearerInventory) wearerInventories.get(i);
					// Every inventory gets the employment's current ID, which may have changed
					// when the employment was created.
					wi.getWearerEmployment().setID(we.getID());
					// A negative ID marks an inventory not yet known to the server. Its ID is
					// looked up by employment, product and size.
					if (wi.getID() < 0) {
						try {
							wi.setID(ProxyAppServer.getInstance().getGarmentMgr().getWearerInventoryID(we.getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID()));
						} catch (Exception e) {
							// A failed lookup is only logged. The inventory keeps its negative ID
							// and the loop carries on with the rest.
							ExceptionHandler.handleWithLogOnly(e, e.getMessage());
						}
					}
				}
			}
		}
    }

		
    /**
     * Returns a new list holding only inventories whose product is set and defined. The input list
     * is left unchanged, and entries with a null product are dropped rather than failing.
     */
    private ArrayList<WearerInventory> filterWearerInventoriesByPlpcActive(ArrayList wearerInventories)
    {
		ArrayList<WearerInventory> wearerInventoriesPlpcActive = new ArrayList<WearerInventory>();
		
		for (WearerInventory wi : (ArrayList<WearerInventory>) wearerInventories) {
			if(wi.getProduct() != null && wi.getProduct().isProductDefined()) {
				wearerInventoriesPlpcActive.add(wi);
			} 
		}
		
		return wearerInventoriesPlpcActive;
    }

	
    public void actionDestroy()
    {
        // The work orders dialog is torn down before the form itself, and the field is cleared so
        // a second destroy does nothing.
        if(dialogShowWorkOrders != null) {
            dialogShowWorkOrders.actionDestroy();
            dialogShowWorkOrders.dispose();
            dialogShowWorkOrders = null;
        }
        super.actionDestroy();
    }

	
    /**
     * Asks the server for the customer's dispenser interface type. Type 6 makes the wearer
     * function mandatory in mapObjectToScreen and validateObject.
     */
    private int getGarmentDispenserInterfaceTypeForCustomer(long customerID)
    {
        // Stays 0 when the server call fails, so callers receive 0 rather than an exception.
        int interfaceType = 0;
		
        try {
            interfaceType = ProxyAppServer.getInstance().getGarmentMgr().getGarmentDispenserInterfaceTypeForCustomer( customerID );
        } catch(Exception e) {
            ExceptionHandler.handle(e);
			
        }
		
        return interfaceType;
    }

	
    /**
     * Runs the lease buy-out of the selected inventories on a background thread and reports
     * progress in its own dialog.
     */
    private class BuyOutThread extends Thread{
        JGenerationProgress progressDlg;
        ArrayList wearerinventories;
        /**
         * The progress dialog is created and shown in the constructor, on the calling thread,
         * before run() starts. The callback object is named after this thread's hash code so that
         * progress reports reach this dialog. The thread is a daemon, so it does not keep the
         * application alive.
         */
        BuyOutThread(ArrayList wearerinventories) throws RemoteException{
            super();
            setDaemon(true);
            this.wearerinventories = wearerinventories;
            progressDlg =
                    new JGenerationProgress(res.getString("titleBuyOut"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            CallbackObject callbackObj = new CallbackObject(""+this.hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }
		
		
        public void run(){
            try{
                // The buy out runs on this background thread, and progress arrives through the
                // callback thread started in the constructor.
                ProxyAppServer.getInstance().getScanMgr().buyOut(progressDlg.getCallbackObject(), null, wearerinventories);
                progressDlg.setSize(610, 300);
            }catch(Exception ex){
                // On failure the progress dialog is closed before the error dialog is shown.
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex, res.getString("msgErrorBuyOut"));
            }
        }
    }

	
    /**
     * Option set for the wearer-uses combo of each employment panel.
     */
    private class WearerUsesComboModel extends ABSRBBtnGroupModel
    {
        ABSResourceBundle res =  ABSResourceBundle.getBundle("Wearer_Res");
		
        WearerUsesComboModel() {
            super();
            // The option values 1 to 4 are what is stored on the employment through setOption. The
            // text for each comes from the Wearer_Res bundle, and the array positions 0 to 3 set
            // the order in the combo box.
            optionValues = new int[4];
			
            optionText = new String[4];
            optionValues[0] = 1;
            optionText[0] = res.getString("Cupboard_Locker");
			
            optionValues[1] = 2;
            optionText[1] =  res.getString("Garment_Dispenser");
			
            optionValues[2] =  3;
            optionText[2] =  res.getString("Delivery_Point2");
			
            optionValues[3] =  4;
            optionText[3] =  res.getString("External_Cupboard_Locker");
        }
    }

	
	
	/**
	 * Employment tab
	 */
    protected class EmploymentPanel extends JPanel
    {
        /**
         * Controls of one employment. They are public because the enclosing form reads and fills
         * them directly.
         */
        public DepartmentComboBox cmbDepartment;
        public DistributionPointComboBox cmbDistributionPoint;
        public CostCenterComboBox cmbCostCenter;
        public WearerFunctionComboBox cmbWearerFunction;
        public FlagComboBox cmbFlagEmpl;
        private JABSDateField dfFlagStartDate;
        public JLabel lblCupboardLocker;
        public BankComboBox cmbBank;
        public LockerComboBox cmbLocker;
        public JLabel lblDispenserCredit;
        public GarmentDispenserComboBox cmbGarmentDispenser;
        public JABSSpinField txtDispenseCredit;
        public JLabel lblCardNumber;
        public JABSStringTextField txtCardNumber;
        public JLabel lblDeliveryPoint;
        public JLabel lblMainCustDeliveryPoint;
        public DeliveryPointComboBox cmbDeliveryPoint;
        public JABSOptionsComboBox cmbWearerUses;
        public DeliveryPointComboBox cmbMainCustDeliveryPoint;
        public JLabel lblPrice;
        public JABSWearerEmpPriceField txtPrice;
        public JEmbroideryLetteringButton btnEmbroideryLettering;
        /**
         * Values at load time, set by mapObjectToScreen and compared by
         * checkSomethinChangedOnEmployment. initialGarmentDispenserID is also updated by the
         * dispenser combo listener.
         */
        private long initialDepID;
        private long initialDistributionPointID;
        private long initialCostCenterID;
        private long initialWearerFunctionID;
        private String initialBank;
        private String initialLocker;
        private long initialGarmentDispenserID;
        private int initialDispencerCredit;
        private String initialCardNumber;
        private long initialDeliveryPointID;
        private long initialWearerUses;
        private String initialEmbroideryLettering1;
        private String initialEmbroideryLettering2;
        private String initialEmbroideryLettering3;
        /**
         * Stays -1 until setNoOfTab is called, and the constructor builds the components before
         * that. The accessible names set in createEmploymentPanel therefore take the value of "no"
         * at construction time.
         */
        public int no = -1;
        /**
         * The enclosing form, passed to the price field and used to store the standard
         * inventories.
         */
        private JABSPresentationObject wearerObj = null;
        /**
         * Refers to this panel, for calls from inner listeners that need the panel itself.
         */
        private EmploymentPanel self;
        GarmentDispenser initialGarmentDispenser = null;
        /**
         * Effective delivery point ID last handled by actionDeliveryPointSelected; -1 means none.
         */
        private long prevDelPointId;
        private int prevWearerUsesOption;
		
        /**
         * Builds the components straight away; the tab number is set afterwards by the caller.
         */
        public EmploymentPanel(JABSPresentationObject obj){
            super();
            wearerObj = obj;
            self = this;
            createEmploymentPanel();
        }
        /**
         * The number is the zero-based panel index that actionWearerFunctionSelected uses into
         * employmentList.
         */
        public void setNoOfTab(int number){
            no = number;
        }
		
        /**
         * Reads hasEMBROIDERY and allowPrice from the enclosing form when the panel is built. Both
         * must be set before the panel is constructed, because later changes do not add or remove
         * the embroidery button or the price field.
         */
        private void createEmploymentPanel(){
            ABSGridBagPanel panel = new ABSGridBagPanel();
			
            initialGarmentDispenser = null;
            //Department Panel
            JLabel lblDepartment = new JLabel();
            lblDepartment.setText(res.getString("lblDepartment_Text"));
            panel.addComponent(lblDepartment, 1, 1, 1, 1);
			
            // Departments are pick-only from the list, with no first row chosen automatically, and
            // a department no longer available is highlighted.
            cmbDepartment = DepartmentComboBox.createComboBox(true);
            cmbDepartment.setAutoSelectFirstRow(false);
            cmbDepartment.setNotNull(true);
            cmbDepartment.setHighlightUnavailableObject( true );
            cmbDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			
            // The accessible name ends with the panel number at construction time.
            cmbDepartment.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName") + no);
            // Choosing a department only marks the form changed; distribution points are reloaded
            // later by validateObject.
            cmbDepartment.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    somethingChanged();
                }
				
            });
            lblDepartment.setLabelFor( cmbDepartment );
            panel.addFilledComponent(cmbDepartment, 1, 2, 2, 1, GridBagConstraints.HORIZONTAL);
			
            JLabel lblDistributionPoint = new JLabel();
            lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text"));
            panel.addComponent(lblDistributionPoint, 2, 1, 1, 1);
			
            cmbDistributionPoint = DistributionPointComboBox.createComboBox(true);
            cmbDistributionPoint.setAutoSelectFirstRow(false);          
            cmbDistributionPoint.setNotNull(true);      
            cmbDistributionPoint.setHighlightUnavailableObject( true );
            cmbDistributionPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
				
            cmbDistributionPoint.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName1") + no);
            cmbDistributionPoint.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae )
                {
                    somethingChanged();
                }
            });
            lblDistributionPoint.setLabelFor( cmbDistributionPoint );
            panel.addFilledComponent(cmbDistributionPoint, 2, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            JLabel lblCostCenter = new JLabel();
            lblCostCenter.setText(res.getString("lblCostCenter"));
            panel.addComponent(lblCostCenter, 3, 1, 1, 1);
			
            cmbCostCenter = CostCenterComboBox.createComboBox();
            cmbCostCenter.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			
            // Cost center has no listener and is always disabled, so it is shown for display only.
            cmbCostCenter.setEnabled(false);
			
            panel.addFilledComponent(cmbCostCenter, 3, 2, 2, 1, GridBagConstraints.HORIZONTAL);
			
            //Function Panel
            JLabel lblFunction = new JLabel();
            lblFunction.setText(res.getString("lblFunction_Text"));
            panel.addComponent(lblFunction, 4, 1, 1, 1);
			
            cmbWearerFunction = WearerFunctionComboBox.createComboBox();
            cmbWearerFunction.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			
            cmbWearerFunction.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName2") + no);
            cmbWearerFunction.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    somethingChanged();
                }
            });
            lblFunction.setLabelFor(cmbWearerFunction);
            panel.addFilledComponent(cmbWearerFunction, 4, 2, 2, 1, GridBagConstraints.HORIZONTAL);
            // The lettering button sits in row 5, column 6, only with the embroidery module.
            if (hasEMBROIDERY){
                btnEmbroideryLettering = new JEmbroideryLetteringButton(JWearer.this);
                btnEmbroideryLettering.setText(res.getString("embroideryLettering"));
                panel.addComponent(btnEmbroideryLettering, 5, 6);
            }
			
            //Flag Panel
            JLabel lblFlag = new JLabel();
            lblFlag.setText(res.getString("lblFlag_Text"));
            panel.addComponent(lblFlag, 5, 1, 1, 1);
			
            cmbFlagEmpl = FlagComboBox.createComboBox( );
            cmbFlagEmpl.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			
            cmbFlagEmpl.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName3") + no);
            cmbFlagEmpl.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    somethingChanged();
                }
            });
            lblFlag.setLabelFor(cmbFlagEmpl);
            panel.addComponent(cmbFlagEmpl, 5, 2, 1, 1);
			
            dfFlagStartDate = new JABSDateField();
            dfFlagStartDate.setDate(null);
			
            dfFlagStartDate.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName4") + no);
            panel.addFilledComponent(dfFlagStartDate, 5, 3, 1, 1, GridBagConstraints.HORIZONTAL);
            // Called only after dfFlagStartDate exists, because the flag controls include that
            // date field.
            disableFlag();
			
			
            //Wearer Uses
            JLabel lblWearerUses = new JLabel();
            lblWearerUses.setText(res.getString("lblWearerUses"));
			
            // The combo takes its options from WearerUsesComboModel and is required.
            cmbWearerUses = (new WearerUsesComboModel()).createComboBox();
            cmbWearerUses.setNotNull( true );
            cmbWearerUses.setPreferredSize (ABSGridBagPanel.MEDIUM_2_FIELD);
			
            cmbWearerUses.addItemListener(new ItemListener(){
                synchronized public void itemStateChanged (ItemEvent evt){
                    // Uses the form's currentSeq, not this panel's "no", to choose the employment
                    // to update. The currently selected employment must therefore match this
                    // panel.
                    WearerEmployment emp = currentSeq < employmentList.size() ? (WearerEmployment)employmentList.get(currentSeq) : null;
                    // An index of -1 means nothing is selected. The employment's option is left as
                    // it was instead of being cleared.
                    if(emp!=null && cmbWearerUses.getSelectedIndex() != -1){
                        emp.setOption(cmbWearerUses.getCurrentOption());
                    }
                }
            });
            lblWearerUses.setLabelFor(cmbWearerUses);
			
            lblCupboardLocker = new JLabel();
            lblCupboardLocker.setText(res.getString("Cupboard_Locker2" ));
			
            // Banks are chosen from a combo that may be editable depending on
            // refreshDeliveryGroup.
            cmbBank = BankComboBox.createComboBox();
            cmbBank.setPreferredSize (ABSGridBagPanel.SHORT_FIELD);
			
            cmbBank.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName5") + no);
            cmbBank.addItemListener(new ItemListener(){
                synchronized public void itemStateChanged( ItemEvent evt ){
                    WearerEmployment emp = currentSeq < employmentList.size() ? (WearerEmployment)employmentList.get(currentSeq) : null;
                    // Ignored while mapobjtoscreen is set, so loading an object into the screen
                    // does not write values back to the employment. It is also ignored while the
                    // combo box is disabled. The same rule applies to the locker combo box below.
                    if(!mapobjtoscreen && emp != null && cmbBank.isEnabled()) {
                        bankSelected = cmbBank.getSelectedCode();
                        emp.setBank(bankSelected);
                    }
                }
            });
			
            cmbLocker = LockerComboBox.createComboBox();
			
            cmbLocker.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName6") + no);
            cmbLocker.addItemListener(new ItemListener(){
                synchronized public void itemStateChanged( ItemEvent ev ){
                    WearerEmployment emp = currentSeq < employmentList.size() ? (WearerEmployment)employmentList.get(currentSeq) : null;
                    if(!mapobjtoscreen && emp != null && cmbLocker.isEnabled()) {
                        lockerSelected = cmbLocker.getSelectedCode();
                        if (emp.getLocker() != null) emp.getLocker().setLocker(lockerSelected);
                    }
                }
            });
			
			
            lblDispenserCredit = new JLabel();
            lblDispenserCredit.setText(res.getString("Dispenser_Credit" ));
			
			
            cmbGarmentDispenser = GarmentDispenserComboBox.createComboBox();
            cmbGarmentDispenser.setPreferredSize (ABSGridBagPanel.SHORT_FIELD);
			
            cmbGarmentDispenser.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName7") + no);
            // The dispenser listener keeps the last non-null chosen dispenser's ID.
            cmbGarmentDispenser.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    GarmentDispenser dispenser = (GarmentDispenser)cmbGarmentDispenser.getSelectedObject();
                    // A null selection keeps the previous initialGarmentDispenserID.
                    if( dispenser != null ){
                        initialGarmentDispenserID = dispenser.getID();
                    }
                }
            });
			
			
			
            txtDispenseCredit = new JABSSpinField();
            // Dispense credit is limited to the range 0 to 99.
            txtDispenseCredit.setMinMaxValues( 0,99);
			
            txtDispenseCredit.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName8") + no);
			
            lblCardNumber = new JLabel();
            lblCardNumber.setText(res.getString("lblCardNumber" ));
			
            // 24 is the number of columns the field is created with.
            txtCardNumber = new JABSStringTextField(24);
            txtCardNumber.setPreferredSize (ABSGridBagPanel.SHORT_FIELD);
            lblCardNumber.setLabelFor(txtCardNumber);
			
            lblDeliveryPoint = new JLabel();
            lblDeliveryPoint.setText(res.getString("Delivery_Point") );
			
            // The delivery point list does not select its first row by itself; unavailable entries
            // are highlighted.
            cmbDeliveryPoint = DeliveryPointComboBox.createComboBox( true);
            cmbDeliveryPoint.setAutoSelectFirstRow( false);
            cmbDeliveryPoint.setHighlightUnavailableObject(true);
            cmbDeliveryPoint.setPreferredSize (ABSGridBagPanel.MEDIUM_2_FIELD);
			
			
			
            cmbDeliveryPoint.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName9") + no);
            cmbDeliveryPoint.addActionListener(new ActionListener(){
                synchronized public void actionPerformed( ActionEvent ae ){
                    somethingChanged();
                }
            });
			
            lblMainCustDeliveryPoint = new JLabel();
            lblMainCustDeliveryPoint.setText(res.getString("MainCustDelivery_Point") );
			
            // Main-customer delivery points, used for main customer type 3 with option 4.
            cmbMainCustDeliveryPoint = DeliveryPointComboBox.createComboBox( true);
            cmbMainCustDeliveryPoint.setAutoSelectFirstRow( false);
            cmbMainCustDeliveryPoint.setPreferredSize (ABSGridBagPanel.MEDIUM_FIELD);
			
            lblPrice = new JLabel();
            lblPrice.setText( res.getString(")_Text" ) );
            lblPrice.setVisible(false);
			
			
            // The price field belongs to this form and handles WEAREREMPPRICE prices.
            txtPrice = new JABSWearerEmpPriceField(wearerObj);
            txtPrice.setPriceType("WEAREREMPPRICE");
            txtPrice.setPreferredSize (ABSGridBagPanel.SHORT_FIELD);
            txtPrice.getAccessibleContext().setAccessibleName(res.getString("msgAccessibleName10") + no);
			
            // Price and its label are shown or hidden together, based on allowPrice at the time
            // the panel is built.
            if(allowPrice==true) {
                txtPrice.setVisible(true);
                lblPrice.setVisible(true);
            }else{
                txtPrice.setVisible(false);
                lblPrice.setVisible(false);
            }
			
			
            // Each row puts its label in column 4 and its field from column 5. idx only advances
            // with idx++, so rows come out as: delivery point 1, wearer uses 2, main customer
            // delivery point 3, cupboard locker and dispenser 4, card number 5, price 6. Bank,
            // locker and their label share row 4 with the dispenser, its label and the credit
            // field.
            int idx = 1;
			
            ABSGridBagPanel panel2 = new ABSGridBagPanel();
            panel2.addComponent(lblDeliveryPoint , idx, 4);
            panel2.addComponent (cmbDeliveryPoint, idx++, 5, 3, 1);
            panel2.addComponent (lblWearerUses, idx, 4);
            panel2.addComponent (cmbWearerUses, idx++, 5, 3, 1);
            panel2.addComponent (lblMainCustDeliveryPoint, idx, 4);
            panel2.addComponent (cmbMainCustDeliveryPoint, idx++, 5, 3, 1);
            panel2.addComponent (lblCupboardLocker, idx, 4);
            // No idx++ here, so the garment dispenser controls are placed in this same row.
            panel2.addComponent (cmbBank, idx, 5, 1, 1);
            panel2.addFilledComponent (cmbLocker, idx , 6, 1, 1, GridBagConstraints.HORIZONTAL);
            panel2.addComponent (lblDispenserCredit, idx, 4);
            panel2.addComponent (cmbGarmentDispenser, idx, 5 , 1, 1);
            panel2.addFilledComponent (txtDispenseCredit, idx++, 6, 1, 1, GridBagConstraints.HORIZONTAL);
            panel2.addComponent (lblCardNumber , idx, 4);
            panel2.addComponent (txtCardNumber, idx++, 5, 2, 1);
			
            panel2.addComponent (lblPrice, idx, 4, 1, 1);
            panel2.addFilledComponent (txtPrice, idx++, 5, 1, 1, GridBagConstraints.HORIZONTAL);
			
            // panel2 sits in column 4 of the outer grid, spans 6 rows and is anchored to the top.
            // The whole grid is then added to the west side so it does not stretch horizontally.
            panel.addAnchoredComponent(panel2, 1, 4, 1, 6, GridBagConstraints.NORTH);
			
			
            setLayout(new BorderLayout());
            add(panel, BorderLayout.WEST);
			
        }
		

        /**
         * True when the selected department differs from the one at load; validateObject then runs
         * actionDepartment before checking the panel.
         */
        private boolean departamentHasBeenChanged(){
            if(cmbDepartment.getSelectedItem()!=null)
                return (initialDepID!=((Department)cmbDepartment.getSelectedItem()).getID());

            return false;
        }

        /**
         * Disables the panel's flag combo and date when the flag list is empty; it never enables
         * them.
         */
        private void disableFlag(){
            if(cmbFlagEmpl.getItemCount()<1)
            {
            	cmbFlagEmpl.setEnabled(false);
            	dfFlagStartDate.setEnabled(false);
            }
        }

        /**
         * Only acts when a department is selected; refreshing the distribution points for it then
         * re-runs the distribution point handling so delivery point and cost center follow the new
         * department.
         */
        private void actionDepartment() {
            if (cmbDepartment.getSelectedItem() != null) {
            	cmbDistributionPoint.refresh( ((Department)cmbDepartment.getSelectedItem()).getID() );
                actionDistributionPointSelected();
            }
        }

        /**
         * Takes over the distribution point's delivery point and cost center.
         */
        private void actionDistributionPointSelected(){
            DistributionPoint dp = (DistributionPoint)cmbDistributionPoint.getSelectedItem();

            // The distribution point's delivery point is taken over only when no delivery point is
            // chosen yet, so a user's explicit choice is never overwritten.
            if(dp!=null && dp.getDeliveryPoint() != null && cmbDeliveryPoint.getSelectedItem()==null){
                cmbDeliveryPoint.setSelectedItem(dp.getDeliveryPoint());
                actionDeliveryPointSelected();
            }

            fillCostCenter();
        }

		/**
		 * Updates the visible fields, banks, lockers and dispensers after a delivery point choice,
		 * keeping prevDelPointId as the last handled ID.
		 */
		private void actionDeliveryPointSelected() {
			DeliveryPoint dp = (DeliveryPoint) cmbDeliveryPoint.getSelectedItem();

			// The delivery group is set before the early returns, so it follows the wearer-uses
			// option even when the delivery point is cleared or unchanged.
			setDeliveryGroup(self, this.no, cmbWearerUses.getSelectedOption());

			if (dp == null) {
				// Clearing the delivery point counts as a change only if one had been recorded
				// before; -1 means none was set.
				if (prevDelPointId != -1)
					setSomethingChanged(true);
				return;
			}
			// Re-selecting the same delivery point is a no-op, which avoids reloading banks,
			// lockers and dispensers.
			if (dp.getID() == prevDelPointId)
				return;

			// dpID starts as the chosen delivery point; main customer type 3 may replace it.
			long dpID = 0;
			dpID = dp.getID();

			// main customers work with the delivery point of the main customer
			if (customer.getMainCustomerType () == 3) {
				cmbMainCustDeliveryPoint.refreshMainCustDelPoint(dp.getID());
				// A single candidate is selected automatically; with several, the user must choose
				// and dpID stays -1 until then.
				if (cmbMainCustDeliveryPoint.getItemCount() == 1) {
					cmbMainCustDeliveryPoint.setSelectedIndex(0);
				}
				if (cmbMainCustDeliveryPoint.getSelectedItem() != null)
					dpID = (((DeliveryPoint) cmbMainCustDeliveryPoint.getSelectedItem()).getID());
				else
					dpID = -1;
			}

			// Option 1 reloads banks and then lockers, in that order, because the locker refresh
			// reads the bank just selected. In mode 1 this always happens; in other modes except 2
			// only when the effective delivery point changed.
			if ((this.cmbWearerUses.getSelectedOption() == 1)
					&& (getMode() == 1 || getMode() != 2 && prevDelPointId != dpID)) {
				if (wearer != null)
					cmbBank.refresh(customer.getID(), wearer.getID(),
							!lockerManagement, dpID);
				else
					cmbBank.refresh(customer.getID(), !lockerManagement, dpID);

				if (wearer != null)
					cmbLocker.refresh(customer.getID(),
							(String) cmbBank.getSelectedItem(),
							wearer.getID(), !lockerManagement, dpID, (String)cmbLocker.getSelectedItem());
				else
					cmbLocker.refresh(customer.getID(),
							(String) cmbBank.getSelectedItem(), !lockerManagement,
							dpID);

			}
			// Option 4 takes its banks from the sort customer and is skipped when the customer has
			// none.
			if ((this.cmbWearerUses.getSelectedOption() == 4) &&
				(getMode() == 1 || getMode() != 2 && prevDelPointId != dpID) &&
				customer.getSortCustomer() != null) {
				if(wearer!=null)
					cmbBank.refresh(customer.getSortCustomer().getID(), wearer.getID(), !lockerManagement, dpID, true);
				else
					cmbBank.refresh(customer.getSortCustomer().getID(), !lockerManagement, dpID);
			}
			if ((prevDelPointId != dpID) &&
				(this.cmbWearerUses.getSelectedOption() == 2)) {
				// The chosen dispenser is put back after the reload so a valid selection survives
				// a delivery point change.
				Object prevObject = cmbGarmentDispenser.getSelectedItem();
				cmbGarmentDispenser.refresh(customer.getID(), dpID);
				cmbGarmentDispenser.setSelectedItem(prevObject);
			}
			// This stores the effective id, which for main customer type 3 may be the
			// main-customer delivery point or -1, so later comparisons use the same id.
			prevDelPointId = dpID;
		}

			private void fillCostCenter() {
				// The earlier changed flag is kept so that refilling the cost center can only
				// raise it, never clear it.
				boolean wasSomethingChanged = isSomethingChanged();
				CostCenter prevCostCenter = (CostCenter) cmbCostCenter.getSelectedItem();
				DistributionPoint dp;
				dp = (DistributionPoint) cmbDistributionPoint.getSelectedItem();

				if (dp != null)
					cmbCostCenter.setSelectedItem(dp.getCostCenter());
				else
					cmbCostCenter.setSelectedItem(null);

				// The cost center always comes from the distribution point and cannot be edited
				// here.
				cmbCostCenter.setEnabled(false);

				// Reference comparison: only a different CostCenter object marks the form as
				// changed.
				setSomethingChanged(wasSomethingChanged ||
						(prevCostCenter != cmbCostCenter.getSelectedItem()));
			}

            private void actionLockerSelected(){
            }

            /**
             * Handles a function choice on this panel: applies its default dispense credit if
             * asked, reloads the function with inventories and prices, stores its standard
             * inventories, updates the wizard and, with allowPrice, copies its default prices as
             * new employment prices. The panel index this.no selects the employment.
             */
            private void actionWearerFunctionSelected(boolean setDispenseCredit){
                if(cmbWearerFunction.getSelectedItem()!=null){
                    WearerFunction wf = (WearerFunction)cmbWearerFunction.getSelectedItem();

                    // Returns early when the function is unchanged or when this panel's index has
                    // no employment entry, so employmentList.get(this.no) below stays in range.
                    if(wf.getID()==prevWearerFuncID || employmentList == null
                            || employmentList.isEmpty() || employmentList.size() <= this.no)
                        return;
                    else
                        prevWearerFuncID = wf.getID();

                    // The default credit is applied only when the credit field is enabled and
                    // setDispenseCredit is true.
                    if(txtDispenseCredit.isEnabled()){
                        // set dispense credit
                        if (setDispenseCredit)
                            txtDispenseCredit.setIntValue(wf.getDefaultDispenseCredit());
                    }
                    // set inventory for wearer function
                    try{
                        String wfCode = wf.getCode();
                        String wfDescription = wf.getDescription();
                        // The server returns the function with inventories and prices; code and
                        // description are copied back from the combo item.
                        wf=(WearerFunction)ProxyAppServer.getInstance().getGarmentMgr().getWearerFunctionInventoryAndPrice(wf.getID());
                        wf.setCode(wfCode);
                        wf.setDescription(wfDescription);

                        // The standard inventories are stored on the form as well as per panel
                        // index.
                        ArrayList std=wf.getDefaultInventories();
                        JWearer jw = (JWearer)this.wearerObj;
                        jw.setStandardInventoriesList(std);
                        WearerEmployment wempl = (WearerEmployment)employmentList.get(this.no);
                        wempl.setWearerFunction(wf);
                        // Employment numbers sent to the server are one-based, so this.no + 1 is
                        // passed for the zero-based panel index.
                        wempl.setAllStdProductsAdded(ProxyAppServer.getInstance().getGarmentMgr().getNoOfNotAddedStdInventories(wf.getID(), wearer.getID(), this.no+1)==0);
                        // Standard inventories are stored under the panel index as text, e.g. "0"
                        // for the first employment panel.
                        stdInventoryList.put(Integer.toString(this.no),std);

                        if (enableWizard(this.no)) {
                            wearerInventoryTable.btnWizard.setEnabled(true);
                            wearerInventoryTable.setShowWizardButton(true);
                        }
                        else {
                            wearerInventoryTable.btnWizard.setEnabled(false);
                            wearerInventoryTable.setShowWizardButton(false);
                        }
                        // set price
                        if (allowPrice) {
                            // Prices are copied only when the function has default prices.
                            ArrayList wfp=wf.getWearerPrices();
                            java.util.ArrayList wlist=null;
                            if(wfp != null && wfp.size() > 0){
                            	DefaultWearerPrice dwp = null;
								Iterator it = wfp.iterator();
								wlist=new ArrayList(5);
								WearerEmployment we = (WearerEmployment)employmentList.get(this.no);
								java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
								while (it.hasNext()) {
									dwp = (DefaultWearerPrice) it.next();
                                	WearerEmpPrice wep=new WearerEmpPrice(-1);
									// 'I' marks each copied price as a new record; the id of -1
									// means it has no database id yet.
									wep.setDbFlag('I');
									wep.setPrice(dwp.getPrice());
									try {
										// Each default price starts no earlier than today, e.g. a
										// default starting last year starts today; if the
										// comparison throws, today is used.
										wep.setStartDate(ABSUtil.getMaxDate(dwp.getStartDate(), today));
									} catch (Exception e) {
										wep.setStartDate(today);
									}
									wep.setSystemUserID(dwp.getSystemUserID());
									wep.setTimestamp(dwp.getTimestamp());
                                    wep.setWearerEmployment(we);
									wlist.add(wep);
								}
                            	// The function's actual price is used when present, otherwise the
                            	// price already shown is kept.
                            	txtPrice.refresh( (wf.getActualPrice()!=null) ? wf.getActualPrice() : txtPrice.getActualPrice(),wlist);
                            }
                        }
                     }
                     catch(ServerArchipelException ex){
                     }
                     // The table learns the function, even when the server step above failed.
                     wearerInventoryTable.setWearerFunctionID(wf.getID());
                }
                else{
                    // Resetting to -1 makes the next function selection always get processed.
                    prevWearerFuncID = -1;
                    wearerInventoryTable.setWearerFunctionID(-1);
                    wearerInventoryTable.btnWizard.setEnabled(false);
                    wearerInventoryTable.setShowWizardButton(false);
                }
            }

			/**
			 * Reloads the lockers for the bank just chosen.
			 */
			private void bankSelected() {
				// Without a delivery point nothing happens.
				DeliveryPoint dp = (DeliveryPoint) cmbDeliveryPoint.getSelectedItem();
				long dpID;
				if (dp == null)
					return;
				else
					dpID = dp.getID();

				// Option 4 for main customer type 3 uses the main-customer delivery point and the
				// sort customer for locker lookup.
				if (this.cmbWearerUses.getSelectedOption() == 4
						&& customer.getMainCustomerType () == 3) {
					if (cmbMainCustDeliveryPoint.getSelectedItem() != null) {
						dp = (DeliveryPoint) cmbMainCustDeliveryPoint.getSelectedItem();
						dpID = dp.getID();
					} else
						dpID = -1;
				}
				// The bank the locker combo last loaded for.
				String prevBank = cmbLocker.prevBank;
				String bank = (String) cmbBank.getSelectedItem();
				// Lockers are reloaded only when a bank is chosen and it differs from the bank the
				// locker combo last loaded for.
				if (bank != null && (prevBank == null || !prevBank.equals(bank))) {
					// Refresh Locker combo first time for current bank
					if (wearer != null && customer != null) {
						// For main customer type 3 with option 4 the lockers come from the sort
						// customer, and the last argument is true.
						cmbLocker.refresh(((customer.getMainCustomerType () == 3 && this.cmbWearerUses
								.getSelectedOption() == 4) ? customer
								.getSortCustomer().getID() : customer.getID()), bank, wearer.getID(), !lockerManagement,
								dpID, (String) cmbLocker.getSelectedItem(),
								(customer.getMainCustomerType () == 3
										&& this.cmbWearerUses.getSelectedOption() == 4));
					} else if (customer != null) {
						cmbLocker.refresh(((customer.getMainCustomerType () == 3 && this.cmbWearerUses
								.getSelectedOption() == 4) ? customer
								.getSortCustomer().getID() : customer.getID()), bank, !lockerManagement,
								dpID);
					}
				}
			}

        /**
         * Set by mapObjectToScreen for dispenser employments and cleared by reinitializePanels.
         */
        public void setInitialGarmentDispenser(GarmentDispenser gd){
            initialGarmentDispenser = gd;
        }
    }
}
