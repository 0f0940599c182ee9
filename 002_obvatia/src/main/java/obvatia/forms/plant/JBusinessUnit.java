/*
 * Provides the edit form for one business unit, as a panel that loads, shows, checks and stores a
 * BusinessUnit through the plant manager on the application server. jbInit first reads settings
 * and per-module flags for the session's plant. It then calls initialize to build the widgets,
 * then lays them into a tabbed pane: general data, activities, number sequences and stockrooms,
 * plus optional tabs for enabled modules. mapObjectToScreen fills the widgets from an object,
 * mapScreenToObject copies them back, and validateObject runs before storing. The 18
 * number-sequence rows are kept in parallel arrays indexed by sequence. propertyChange enables a
 * row's Activate button, and btn_ActivateNewValue validates that row, works out the new number
 * range and asks the server to create the sequence.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.EDIFactNumber;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Region;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.forms.MainFrame;
import obvatia.forms.applicationaccess.ContactCategoryComboBox;
import obvatia.forms.applicationaccess.SystemUserComboBox;
import obvatia.forms.billing.BankInstitutionComboBox;
import obvatia.forms.billing.ChangeSFTPPasswordDlg;
import obvatia.forms.garment.BusinessUnitStockRoomsTable;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.models.garment.LegalEntityComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.JFlexComponent;
import obvatia.swing.button.JABSColorChooserButton;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Data-entry panel whose current object is a BusinessUnit. Mode, access level, the parent dialog
 * and change tracking come from JABSPresentationObject; getMode() and getAccessLevel() decide
 * which fields can be edited, with access level 0 being the value this form treats as editable
 * throughout.
 */
public class JBusinessUnit extends JABSPresentationObject {

    
/**
 * Resource bundle loaded at the start of initialize; every label text and dialog message is looked
 * up in it, so it must be loaded before any widget is built.
 */
ABSResourceBundle res;
protected JPanel panelMain;

protected JLabel lblCode;
protected JABSStringTextField txtCode;
protected JLabel lblDescription;
protected JABSDescriptionField txtDescription;
protected JLabel lblPlant;
protected PlantComboBox cmbPlant;
protected JABSFaddingLabel titleGeneral;

protected JLabel lblILNNumber;
protected JABSStringTextField dfILNNumber;
protected JABSRedisplayField dfCheckDigit;
protected JLabel lblColor;
protected JABSStringTextField txtColor;
protected JABSColorChooserButton btnColorChooser;
protected JLabel lblVatNumber;
protected JABSStringTextField txtVatNumber;
protected JLabel lblInternalVatNumber;
protected JABSStringTextField txtInternalVatNumber;
protected JLabel lblLabelLayout;
protected LabelLayoutComboBox cmbLabelLayout;
protected JLabel lblBundleSortLabelLayout;
protected LabelLayoutComboBox cmbBundleSortLabelLayout;
protected JLabel lblDivision;
protected DivisionComboBox cmbDivision;
protected JLabel lblRegion;
protected RegionComboBox cmbRegion;
protected JABSCheckBox cbCreateContactCOG;

protected ABSRBBtnGroup rbSelect;
protected JLabel lblContactCategory;
protected ContactCategoryComboBox cmbContactCategory;
protected JLabel lblFollowUpUser;
protected SystemUserComboBox cmbFollowUpUser;

protected BankInstitutionComboBox cmbBankInstitution;
protected JLabel lblBankInstitution;

/**
 * Value of the BANKINSTITUTION boolean setting. When false the bank combo is hidden, left out of
 * the layout and never preselected, and mapScreenToObject stores a null default bank institution.
 */
private boolean settingBankInstitution;
/**
 * Integer PACKLABELPRINTING setting; the OR production label layout combo is enabled and required
 * only when this equals 2 and the business unit is an OR servicing unit.
 */
private int settingPackLabelPrinting;
/**
 * Integer ALLOWDEPOSITSTOCKPOOL setting; a value below 1 hides the deposit location field and its
 * label on the OR tab, though mapScreenToObject still copies the field's text.
 */
private int settingAllowDepositStockPool = 0;

/**
 * Set only when the CONTACTMANAGER module check in jbInit succeeds; gates the contact checkbox,
 * radio group and two combos in the layout, in both mapping methods and nowhere else.
 */
private boolean hasContactManager;
/**
 * Filled in jbInit after initialize from the server's existsLegalEntity answer; gates both placing
 * the legal entity combo on the general page and writing its selection back to the object.
 */
private boolean existsLegalEntity;

protected JLabel lblLegalEntity;
protected LegalEntityComboBox cmbLegalEntity;

protected JABSDateField dfInvoicePeriodCloseDate;
protected JLabel lblInvoicePeriodCloseDate;

/**
 * Outer tab pane. Tabs are added in jbInit in the order general, activities, note numbers,
 * stockrooms, then optional ones, so index 1 is the activities tab that mapObjectToScreen enables
 * only in mode 2.
 */
private JTabbedPane tab;

// Number Sequence fields
private static final int noSequences = 18;

/**
 * Parallel per-row widget arrays. Index meaning is shared by the labels in initialize, the getters
 * in mapObjectToScreen, the sequence names in btn_ActivateNewValue and the setters in its switch:
 * 0 pack note, 1 consignment note, 2 weighing ticket, 3 invoice, 4 statement, 5 soil ticket, 6
 * remit batch, 7 contact manager, 8 work order, 9 purchase order, 10 client delivery note, 11
 * client invoice, 12 pick list, 13 web order, 14 work order reference, 15 external invoices, 16
 * shipment list, 17 cleanroom batch.
 */
protected JLabel[] lblNotePrefix;
protected JABSStringTextField[] txtNotePrefix;
protected JABSNumberTextField[] txtNoteTotalLength;
protected JABSRealRedisplayField[] txtNoteLastNo;
protected JABSRealRedisplayField[] txtNoteNextNo;
protected JABSNumberTextField[] txtNoteFreeSpace;
protected JABSNumberTextField[] txtNoteNewValue;
protected OKButton[] btnNoteActivate;

/**
 * Column headers for the main note-number grid; the _Other and _Invoice sets below repeat the same
 * resource keys because each of the three grids needs its own header components.
 */
private JABSFaddingLabel titleNoteNumbers;
protected JLabel lblPrefix;
protected JLabel lblTotalLength;
protected JLabel lblLastNo;
protected JLabel lblNextNo;
protected JLabel lblFreeSpace;
protected JLabel lblNewValue;
protected JLabel lblActivate;



private JABSFaddingLabel titleNoteNumbers_Other;
protected JLabel lblPrefix_Other;
protected JLabel lblTotalLength_Other;
protected JLabel lblLastNo_Other;
protected JLabel lblNextNo_Other;
protected JLabel lblFreeSpace_Other;
protected JLabel lblNewValue_Other;
protected JLabel lblActivate_Other;


private JABSFaddingLabel titleInvoiceNumbers;
protected JLabel lblPrefix_Invoice;
protected JLabel lblTotalLength_Invoice;
protected JLabel lblLastNo_Invoice;
protected JLabel lblNextNo_Invoice;
protected JLabel lblFreeSpace_Invoice;
protected JLabel lblNewValue_Invoice;
protected JLabel lblActivate_Invoice;

protected JLabel lblProteusLaundryCode;
protected JABSStringTextField txtProteusLaundryCode;
/**
 * Required prefix length from the NOTEPREFIXLENGTH setting. It caps prefix input length, disables
 * every prefix field when 0 or less, and in btn_ActivateNewValue a value of 0 clears the prefix
 * while a positive value enforces a minimum prefix length.
 */
private int notePrefixLength;
/**
 * Lower bound of the sequence being activated, computed in btn_ActivateNewValue as prefix times
 * ten to the suffix length plus the typed new value, and shown as the next number after success.
 */
private long newMinimumNote;
/**
 * Upper bound sent to the server with newMinimumNote; equals newMinimumNote plus the row's free
 * space.
 */
private long newMaximumNote;

/**
 * Activities tab content; its table model rows are copied wholesale into the object by
 * mapScreenToObject.
 */
protected BusinessUnitActivitiesTable  activities;

static JBusinessUnit jBU;

/**
 * Module flags read in jbInit for the plant of the session's current business unit; initialize
 * creates optional widgets only when a flag is true, and the mapping and validation methods touch
 * those widgets only under the same flag.
 */
boolean useMatStorage;
boolean hasBundleSort;
boolean usePwb = false;
/**
 * usePwbC and useFaktC below are computed per loaded object in mapObjectToScreen from that
 * object's own plant, unlike usePwb and useFakt which come from the session's plant; both must be
 * true to edit client invoice row 11.
 */
boolean useFakt;
boolean usePwbC;
boolean useFaktC;
boolean useProteus;
/**
 * Allow flag comes from the user's group and enables the invoice period close date field; the
 * visible flag comes from the ENDOFTHEMONTH setting and shows the field. mapScreenToObject writes
 * the date only when both are true.
 */
boolean isAllowInvoicePeriodCloseDate;
boolean isVisibleInvoicePeriodCloseDate;



/**
 * From the FIXEDWOREFERENCE module; when true the work order reference row (index 14) is placed on
 * the Other grid.
 */
private boolean useFixedWOReference;
/**
 * Close date as loaded, or today when the object has none; validateObject measures an edited close
 * date against it, so it must be refreshed on every mapObjectToScreen.
 */
private LocalDate prevInvoiceCloseDate;

private BusinessUnitStockRoomsTable stockRoomsTable;
  
  /**
   * ORS module flag; the OR widgets below are only created when it is true, so every use of them
   * is guarded by this flag.
   */
  boolean hasORS;
  protected JABSFaddingLabel titleORSettings;
  protected JLabel lblORServicingBU;
  private JABSCheckBox cbORServicingBU;
  private DeliveryBusinessUnitTable deliveryBU;
  protected PlantDepartmentComboBox cmbPackingDepartment;
  protected JLabel lblORProductionLabelLayout;
  protected LabelLayoutComboBox cmbORProductionLabelLayout;
  protected JLabel lblDepositLocationORContentItems;
  protected JABSStringTextField txtDepositLocationORContentItems;
  protected JLabel lblReasonCodeORContentItems;
  protected ReasonCodeComboBox cmbReasonCodeForORContentItems;
  
  /* fields for electronic order */
  protected JABSFaddingLabel titleElectronicOrder;
  protected JLabel lblSendingEmail;
  protected JABSStringTextField txtSendingEmail;
  protected JLabel lblRecipientEmailWithoutErr;
  protected JABSStringTextField txtRecipientEmailWithoutErr;
  protected JLabel lblRecipientEmailWithErr;
  protected JABSStringTextField txtRecipientEmailWithErr;
  protected OrderingCustomerTable orderingCustomersTable;

/**
 * Credit card widgets exist only when both this module flag and the user's credit-card
 * authorisation are true; every access to them checks both.
 */
boolean hasCreditCardSettings;
boolean sysuserAthorised;
private JABSFaddingLabel titleCreditCardInterface;
private JLabel lblZipPassword;
private JABSPasswordField txtZipPassword;
private JLabel lblSftpPrimaryAddress;
private JABSStringTextField txtSftpPrimaryAddress;
private JLabel lblSftpSecundaryAddress;
private JABSStringTextField txtSftpSecundaryAddress;
private JLabel lblSftpUsername;
private JABSStringTextField txtSftpUsername;
private JLabel lblSftpPassword;
private JABSPasswordField txtSftpPassword;
private JButton btnChangePassword;
protected ChangeSFTPPasswordDlg changeSFTPPasswordDialog;
private JLabel lblMerchantId;
private JABSNumberTextField txtMerchantId;

private JLabel lblPdfEmailTemplateDocument;
private JABSStringTextField txtPdfEmailTemplateDocument;
private ABSFileChooserButton btnOpenPdfEmailTemplate;
private JABSOpenButton btnGoPdfEmailTemplate;

private boolean hasInternalCalc;
protected BusinessUnitInternalCalcInfoTable businessUnitInternalCalcInfoTable;

/**
 * From the EXPORTINVOICESSMG module; when true the external invoices row (index 15) is placed on
 * the Other grid.
 */
private boolean usesExportInvoicesToSMG;

private boolean hasSCRUTINY;
/**
 * From the IMPORTUSEDORPACKS module; inside the ORS tab it adds the electronic-order sub-tab, its
 * three e-mail fields and the ordering customers table.
 */
private boolean hasImportUsedORPacks;
protected JABSFaddingLabel titleScrutiny;
private ScrutinyBusinessUnitTable scrutinyBU;

protected JABSFaddingLabel titlePreWashDays;
private boolean hasExtendedCustomerService;
private PreWashDaysDefinitionTable preWashTable;

private boolean hasFlexFields;
protected JABSFaddingLabel titleVariableServices;
protected boolean hasVariableServices;
protected DTOServiceChargeEventTable dtoServiceChargeEventTable;

/**
 * True when the configured company short name equals CustomerCode.AMM's code, ignoring case; it
 * widens the free space fields of rows 0, 1 and 3 to eight characters.
 */
private boolean isAMM;
/**
 * Module flags that place the shipment list (16) and cleanroom batch (17) rows on the Other grid;
 * without them those rows exist and are filled but are not laid out.
 */
private boolean hasSHIPMENTLIST;
private boolean hasCLEANROOMBATCHES;

/**
 * Created in initialize only when hasFlexFields is true; its initialize, mapping and validation
 * are called only under that flag.
 */
JFlexComponent jFlexComp;

/**
 * Starts with an empty BusinessUnit as the current object so that the mapping methods have an
 * object before anything is loaded.
 */
public JBusinessUnit() {
    super();
    setCurrentObject(new BusinessUnit());
  }
  /**
   * Clean all resource from this form.
   */
  public void actionDestroy() {
    super.actionDestroy();
  }

  /**
   * Delegate the call to the server to create this object.
   * @throws Exception 
   */
  public void create() throws Exception {
    // The server's genericCreate returns the new ID, which is written back so later stores and
    // sequence activation use the persisted row.
    PersistentObject po = getCurrentObject();
    po.setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(po));
  }

  /**
   * Delegate the call to the server to load such object.
   */
  public PersistentObject load(long id) throws Exception {
    // Loads by ID through the generic plant manager call, passing BusinessUnit.class as the type
    // to load.
    return ProxyAppServer.getInstance().getPlantMgr().genericLoad(id,  BusinessUnit.class);
  }
  
  public void remove() throws Exception {      
      // Deletes the current object's row by its ID through the generic plant manager call.
      ProxyAppServer.getInstance().getPlantMgr().genericDelete(getCurrentObject().getID(),  BusinessUnit.class);      
  }
  /**
   * Delegate the call to the server to store such object.
   */
  public void store() throws Exception {
    // Checks the OR delivery list before saving. When the unit is OR servicing and the list is not
    // null, the unit must appear in its own list; otherwise an error is shown and nothing is
    // stored.
    BusinessUnit currentBU = (BusinessUnit)getCurrentObject();
    if(hasORS && null!=currentBU.getAllOrDeliverToBU()) {
        // indexOf matches the unit against the list entries with equals. The save is blocked when
        // pos is -1 (not in the list) or when the entry sits after the first position and carries
        // DbFlag 'D'; for example a list [other, this with 'D'] gives pos 1 and is rejected.
        int pos = currentBU.getAllOrDeliverToBU().indexOf(currentBU);
        if(currentBU.isOrServicingBU() && (pos<0 || pos>0 &&  'D'==((ORDeliverBusinessUnit)currentBU.getAllOrDeliverToBU().get(pos)).getDbFlag())) {
            JOptionPane.showMessageDialog(this, res.getString("msgCurrentORDeliverBU"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return;
        }
    }
    
    // The variable services table saves its own rows before the business unit update is sent.
    if (hasVariableServices) {
        dtoServiceChargeEventTable.actionSave();
    }
    
    // After the update, if the edited unit is the session's current one, its status bar colour and
    // OR servicing flag are copied onto the session object and the status bar text is refreshed,
    // so the main window reflects the change without reloading.
    ProxyAppServer.getInstance().getPlantMgr().genericUpdate(currentBU);
    if(getCurrentObject().equals(ABSSettings.getCurrentBusinessUnit())) {
        ABSSettings.getCurrentBusinessUnit().setStatusBarColor(currentBU.getStatusBarColor());
        ABSSettings.getCurrentBusinessUnit().setOrServicingBU(currentBU.isOrServicingBU());
        MainFrame.getInstance().statusBarPanel.refreshBUText();
    }
    
  }

  /**
   * Fills the object with the data from the fields on the screen.
   */
  protected void mapScreenToObject(PersistentObject po) {
    
    // Copies widget values into the given object; a null object is ignored. Fields of modules that
    // are off are left untouched on the object rather than cleared.
    BusinessUnit bu = (BusinessUnit)po;
    if (bu == null)
      return;
    
    // The field holds 12 digits without the check digit; the stored ILN appends it. For typed
    // 400000000001 the stored value is 4000000000010 plus calculateCheckDigit(400000000001). An
    // empty field stores 0, which mapObjectToScreen shows as an empty field.
    if (dfILNNumber.isFilled()) {
        bu.setILNNumber(Long.parseLong(dfILNNumber.getText()) * 10 +
                        EDIFactNumber.calculateCheckDigit(Long.parseLong(dfILNNumber.getText())));
    }else {
        bu.setILNNumber(0);
    }
    // The panel background colour means no colour was chosen, so it is stored as null;
    // mapObjectToScreen shows the background colour again for null, keeping the round trip stable.
    if(!btnColorChooser.getColor().equals(UIManager.getColor("Panel.background"))) {
        bu.setStatusBarColor(btnColorChooser.getHexadecimalColor());
    }else {
        bu.setStatusBarColor(null);
    }
    bu.setCode(txtCode.getText());
        
    bu.setDescription(txtDescription.getText());
    bu.setPlant((Plant)cmbPlant.getSelectedItem());
    bu.setDivision((Division)cmbDivision.getSelectedItem());
    bu.setRegion((Region)cmbRegion.getSelectedItem());
    bu.setVatNumber(txtVatNumber.getText());
    bu.setInternalVatNumber(txtInternalVatNumber.getText());

    // Activity and stockroom rows are replaced by the tables' current data arrays, so rows deleted
    // in the tables disappear from the object.
    bu.setAllActivities(activities.getTableModel().getDataArray());
    bu.setAllStockrooms(stockRoomsTable.getTableModel().getDataArray());

    if (useMatStorage)
        bu.setLabelLayoutActiveStock((LabelLayout)cmbLabelLayout.getSelectedItem());
    
    if (hasBundleSort)
        bu.setBundleSortLabelLayout((LabelLayout)cmbBundleSortLabelLayout.getSelectedItem());
    
    if (useProteus)
        bu.setProteusLaundryCode(txtProteusLaundryCode.getText());
        
    // The radio group's selected value is stored as the create-contact value; it is 0 when the
    // checkbox is cleared because actioncbCreateContactCOGSelected sets it to 0.
    if (hasContactManager) {
      bu.setCreateContactCOG(rbSelect.getSelectedValue());
      bu.setContactCategory((ContactCategory)cmbContactCategory.getSelectedItem());
      bu.setFollowUpUser((SysUserProfile)cmbFollowUpUser.getSelectedItem());
    }
    // With the bank institution setting off, the default bank institution is explicitly set to
    // null instead of being kept.
    if (settingBankInstitution) {      
      bu.setDefaultBankInstitution((BankInstitution)cmbBankInstitution.getSelectedItem());
    } else {
      bu.setDefaultBankInstitution(null);     
    }    
   
    if (existsLegalEntity) {
      bu.setLegalEntity((LegalEntity)cmbLegalEntity.getSelectedItem());
    }
    
    // Close date is written only when the user may edit it and the field is shown, so a hidden or
    // locked field never overwrites the stored date.
    if (isAllowInvoicePeriodCloseDate && isVisibleInvoicePeriodCloseDate) {
        bu.setInvoicePeriodCloseDate(dfInvoicePeriodCloseDate.getSQLDate());
    }
    
    if(hasORS) {
        bu.setOrServicingBU(cbORServicingBU.isSelected());
        bu.setAllOrDeliverToBU(deliveryBU.getTableModel().getDataArray());
        bu.setOrProductionLabelLayout((LabelLayout)cmbORProductionLabelLayout.getSelectedItem());
        bu.setDepositLocationORContents(txtDepositLocationORContentItems.getText());
        // The reason code is stored as an ID, with -1 when no reason is selected;
        // mapObjectToScreen treats any ID of 0 or less as no selection.
        if(null!=cmbReasonCodeForORContentItems.getSelectedItem()) {
            bu.setORContentsReasonID(((PersistentObject)cmbReasonCodeForORContentItems.getSelectedItem()).getID());
        }else {
            bu.setORContentsReasonID(-1);
        }
        // E-mail addresses are copied only with the IMPORTUSEDORPACKS module, since the fields do
        // not exist otherwise.
        if(hasImportUsedORPacks) {
            bu.setSendingEmailAddress(txtSendingEmail.getText());
            bu.setRecipientEmailAddressNoErros(txtRecipientEmailWithoutErr.getText());
            bu.setRecipientEmailAddressFailed(txtRecipientEmailWithErr.getText());
        }
    }
    
    // Both flags are required because the credit card widgets are only created when both are true.
    if(hasCreditCardSettings && sysuserAthorised) {
        bu.setZipPassword(txtZipPassword.getText());
        bu.setSftpPrimaryAddress(txtSftpPrimaryAddress.getText());
        bu.setSftpSecundaryAddress(txtSftpSecundaryAddress.getText());
        bu.setSftpUsername(txtSftpUsername.getText());
        bu.setSftpPassword(txtSftpPassword.getText());
        bu.setMerchantId(txtMerchantId.getValue());
    }
    
    // The scrutiny list is rebuilt from scratch from the table. Each table row is read by
    // position: 0 the business unit ID as Long, 1 deliveries per week as Integer, 2 the minimum
    // nominal as Integer; any other stored type fails the casts with ClassCastException.
    if (hasSCRUTINY) {
        bu.setBusinessUnitScrutiny(new ArrayList<>());
        ArrayList<ArrayList> allScrutinyMinNominal = scrutinyBU.getTableModel().getDataArray();
        
        for (ArrayList scrutinyMinNominal : allScrutinyMinNominal) {
            ScrutinyMinNominal scm = new ScrutinyMinNominal();
            scm.setBUID((Long)scrutinyMinNominal.get(0));
            scm.setDelPerWeek((Integer)scrutinyMinNominal.get(1));
            scm.setMinNominal((Integer)scrutinyMinNominal.get(2));
            
            bu.getBusinessUnitScrutiny().add(scm);
        }
    }
    
    if (hasFlexFields)
        jFlexComp.mapScreenToObject(bu);
    
    // The PDF template path is copied on every call, whatever the module flags; validateObject
    // checks that a non-empty value ends in pdf.
    bu.setInvoicePdfTemplate(txtPdfEmailTemplateDocument.getText());
    
  }
  
  /**
   * Returns the first number of a range: the numeric prefix shifted left by the free digits. For
   * prefix "12" and length 8 the suffix length is 6, giving 12 * 10^6 = 12000000. Math.pow yields
   * a double, converted to long; a non-numeric or empty prefix makes parseLong throw
   * NumberFormatException.
   */
  protected long getNextValue(String prefix, int length) {
      long nextValue = Long.parseLong(prefix);
      int sufixLength = length - prefix.length();
      nextValue = nextValue * ((Double) Math.pow(10, sufixLength)).longValue();
      return nextValue;
  }


  /**
   * Fill the fields on the screen with the data from the object.
   */
  protected void mapObjectToScreen(PersistentObject po) {
      
      // In mode 1 the activities tab is left if it is selected, and it is enabled only in mode 2;
      // this runs before any field is filled.
      if(getMode()== 1 && tab.getSelectedIndex()==1)
    	   tab.setSelectedIndex(0);
      tab.setEnabledAt(1, getMode()== 2);
    
    BusinessUnit bu = (BusinessUnit)po;
    
    // Remembers the loaded close date for validateObject; without one, today is used, so the
    // allowed range for a new close date is then counted from today's month.
    if(bu.getInvoicePeriodCloseDate() != null)
        prevInvoiceCloseDate = bu.getInvoicePeriodCloseDate().toLocalDate();
    else
        prevInvoiceCloseDate = LocalDate.now();
    
    // Reverses the encoding from mapScreenToObject: dividing by 10 drops the check digit, and the
    // rest is shown as a 12-character fixed-length number.
    if(bu.getILNNumber() != 0) {
        this.dfILNNumber.setText(ABSUtil.getFixLengthLong(bu.getILNNumber()/10, 12, true));
    }else {    
        this.dfILNNumber.setText("");
    }
    
    // A null stored colour shows the panel background, which mapScreenToObject treats as no
    // colour; the read-only text box's background previews the chosen colour.
    if(bu.getStatusBarColor()==null)
            this.btnColorChooser.setColor(UIManager.getColor("Panel.background"));
    else
        this.btnColorChooser.setHexadecimalColor(bu.getStatusBarColor());
    this.txtColor.setBackground(this.btnColorChooser.getColor());
    this.txtColor.setEditable(false);
    this.txtCode.setText(bu.getCode());
    
    // Starts true so that the code stays locked in mode 2 when the code is null or the server call
    // fails; the exception is dropped and the default stands.
    boolean hasSequences = true;
    
    if(bu.getCode() != null){
        try{
            hasSequences = ProxyAppServer.getInstance().getPlantMgr().hasSequences(bu.getCode());
        }catch (Exception e){}
    }
    
    // In mode 2 the code can be edited only while no sequences exist for it, and the plant is
    // never editable; in other modes both follow access level 0.
    if (getMode() == 2) {
        txtCode.setEnabled(! hasSequences);
        cmbPlant.setEnabled(false);
    } else{
        txtCode.setEnabled(getAccessLevel() == 0);
        cmbPlant.setEnabled(getAccessLevel() == 0);
    }
    txtDescription.setText(bu.getDescription());
    txtVatNumber.setText(bu.getVatNumber());
    txtInternalVatNumber.setText(bu.getInternalVatNumber());
    if (useMatStorage)
        cmbLabelLayout.setSelectedItem(bu.getLabelLayoutActiveStock());
    if (hasBundleSort)
        cmbBundleSortLabelLayout.setSelectedItem(bu.getBundleSortLabelLayout());
    // If setting any of the three selections throws NullPointerException, all three are cleared to
    // no selection rather than leaving a partial state.
    try {
      cmbPlant.setSelectedItem(bu.getPlant());
      cmbDivision.setSelectedItem(bu.getDivision());
      cmbRegion.setSelectedItem(bu.getRegion());
    } catch(NullPointerException e) {  // if the related DList's doesn't have the correct values
      cmbPlant.setSelectedIndex(-1);
      cmbDivision.setSelectedIndex(-1);
      cmbRegion.setSelectedIndex(-1);
    }
    
     // Rows 0 to 10 are filled one by one from the object: prefix, total length, last and next
     // number, and free gap. The free gap is boxed as Double and truncated to long, so a
     // fractional gap loses its fraction.
     txtNotePrefix[0].setText(bu.getPackNoteNumberPrefix());
     txtNoteTotalLength[0].setValue(bu.getPackNoteNumberLength());
     txtNoteLastNo[0].setText(String.valueOf(bu.getLastPackNoteNumber()));
     txtNoteNextNo[0].setText(bu.getNextPackNoteNumber());
     txtNoteFreeSpace[0].setValue(((Double)bu.getPackNoteFreeGap()).longValue());

     txtNotePrefix[1].setText(bu.getConsignmentNoteNumberPrefix());
     txtNoteTotalLength[1].setValue(bu.getConsignmentNoteNumberLength());
     txtNoteLastNo[1].setText(String.valueOf(bu.getLastConsignmentNoteNumber()));
     txtNoteNextNo[1].setText(bu.getNextConsignmentNoteNumber());
     txtNoteFreeSpace[1].setValue(((Double)bu.getConsignmentNoteFreeGap()).longValue());
     
     txtNotePrefix[2].setText(bu.getWeighingTicketNumberPrefix());
     txtNoteTotalLength[2].setValue(bu.getWeighingTicketNumberLength());
     txtNoteLastNo[2].setText(String.valueOf(bu.getLastWeighingTicketNumber()));
     txtNoteNextNo[2].setText(bu.getNextWeighingTicketNumber());
     txtNoteFreeSpace[2].setValue(((Double)bu.getWeighingTicketFreeGap()).longValue());
     
     txtNotePrefix[3].setText(bu.getInvoiceNumberPrefix());
     txtNoteTotalLength[3].setValue(bu.getInvoiceNumberLength());
     txtNoteLastNo[3].setText(String.valueOf(bu.getLastInvoiceNumber()));
     txtNoteNextNo[3].setText(bu.getNextInvoiceNumber());
     txtNoteFreeSpace[3].setValue(((Double)bu.getInvoiceFreeGap()).longValue());

     txtNotePrefix[4].setText(bu.getStatementNumberPrefix());
     txtNoteTotalLength[4].setValue(bu.getStatementNumberLength());
     txtNoteLastNo[4].setText(String.valueOf(bu.getLastStatementNumber()));
     txtNoteNextNo[4].setText(bu.getNextStatementNumber());
     txtNoteFreeSpace[4].setValue(((Double)bu.getStatementFreeGap()).longValue());

     txtNotePrefix[5].setText(bu.getSoilTicketNumberPrefix());
     txtNoteTotalLength[5].setValue(bu.getSoilTicketNumberLength());
     txtNoteLastNo[5].setText(String.valueOf(bu.getLastSoilTicketNumber()));
     txtNoteNextNo[5].setText(bu.getNextSoilTicketNumber());
     txtNoteFreeSpace[5].setValue(((Double)bu.getSoilTicketFreeGap()).longValue());


     txtNotePrefix[6].setText(bu.getRemitBatchNumberPrefix());
     txtNoteTotalLength[6].setValue(bu.getRemitBatchNumberLength());
     txtNoteLastNo[6].setText(String.valueOf(bu.getLastRemitBatchNumber()));
     txtNoteNextNo[6].setText(bu.getNextRemitBatchNumber());
     txtNoteFreeSpace[6].setValue(((Double)bu.getRemitBatchFreeGap()).longValue());


     txtNotePrefix[7].setText(bu.getContactMgrNumberPrefix());
     txtNoteTotalLength[7].setValue(bu.getContactMgrNumberLength());
     txtNoteLastNo[7].setText(String.valueOf(bu.getLastContactMgrNumber()));
     txtNoteNextNo[7].setText(bu.getNextContactMgrNumber());
     txtNoteFreeSpace[7].setValue(((Double)bu.getContactMgrFreeGap()).longValue());

     txtNotePrefix[8].setText(bu.getWorkOrderNumberPrefix());
     txtNoteTotalLength[8].setValue(bu.getWorkOrderNumberLength());
     txtNoteLastNo[8].setText(String.valueOf(bu.getLastWorkOrderNumber()));
     txtNoteNextNo[8].setText(bu.getNextWorkOrderNumber());
     txtNoteFreeSpace[8].setValue(((Double)bu.getWorkOrderFreeGap()).longValue());

     txtNotePrefix[9].setText(bu.getPurchaseOrderNumberPrefix());
     txtNoteTotalLength[9].setValue(bu.getPurchaseOrderNumberLength());
     txtNoteLastNo[9].setText(String.valueOf(bu.getLastPurchaseOrderNumber()));
     txtNoteNextNo[9].setText(bu.getNextPurchaseOrderNumber());
     txtNoteFreeSpace[9].setValue(((Double)bu.getPurchaseOrderFreeGap()).longValue());

     txtNotePrefix[10].setText(bu.getClientDelNoteNumberPrefix());
     txtNoteTotalLength[10].setValue(bu.getClientDelNoteNumberLength());
     txtNoteLastNo[10].setText(String.valueOf(bu.getLastClientDelNoteNumber()));
     txtNoteNextNo[10].setText(bu.getNextClientDelNoteNumber());
     txtNoteFreeSpace[10].setValue(((Double)bu.getClientDelNoteFreeGap()).longValue());

     // Module checks for the loaded unit's own plant. A null plant or any server failure leaves
     // both flags false, which keeps the client invoice row locked; a failure is also reported
     // through ExceptionHandler.
     try {
         if (bu.getPlant()!= null) {
             usePwbC = ProxyAppServer.getInstance().hasModule(bu.getPlant().getCode(),"PWBBASIS");
             useFaktC = ProxyAppServer.getInstance().hasModule(bu.getPlant().getCode(),"FAKT");
         } else {
             usePwbC = false;
             useFaktC = false;
         }
     }
     catch (Exception ex) {
         usePwbC = false;
         useFaktC = false;
         ExceptionHandler.handle(ex);
     }
     // Row 11 is editable only at access level 0 with both PWBBASIS and FAKT on the loaded plant;
     // the same condition is applied to its new value field in the loop below and to its Activate
     // button in propertyChange.
     boolean enabled = (getAccessLevel() == 0) && (usePwbC && useFaktC);
     txtNotePrefix[11].setText(bu.getClientInvoiceNumberPrefix());
     txtNotePrefix[11].setEnabled(enabled);
     txtNoteTotalLength[11].setValue(bu.getClientInvoiceNumberLength());
     txtNoteTotalLength[11].setEnabled(enabled);
     txtNoteLastNo[11].setText(String.valueOf(bu.getLastClientInvoiceNumber()));
     txtNoteLastNo[11].setEnabled(enabled);
     txtNoteNextNo[11].setText(bu.getNextClientInvoiceNumber());
     txtNoteNextNo[11].setEnabled(enabled);
     txtNoteFreeSpace[11].setValue(((Double)bu.getClientInvoiceFreeGap()).longValue());
     txtNoteFreeSpace[11].setEnabled(enabled);
     
     // Rows 12 to 17 are filled like rows 0 to 10, with no extra module check.
     txtNotePrefix[12].setText(bu.getPickListNumberPrefix());
     txtNoteTotalLength[12].setValue(bu.getPickListNumberLength());
     txtNoteLastNo[12].setText(String.valueOf(bu.getLastPickListNumber()));
     txtNoteNextNo[12].setText(bu.getNextPickListNumber());
     txtNoteFreeSpace[12].setValue(((Double)bu.getPickListFreeGap()).longValue());

     txtNotePrefix[13].setText(bu.getWebOrderNumberPrefix());
     txtNoteTotalLength[13].setValue(bu.getWebOrderNumberLength());
     txtNoteLastNo[13].setText(String.valueOf(bu.getLastWebOrderNumber()));
     txtNoteNextNo[13].setText(bu.getNextWebOrderNumber());
     txtNoteFreeSpace[13].setValue(((Double)bu.getWebOrderFreeGap()).longValue());

     txtNotePrefix[14].setText(bu.getWorkOrderReferencePrefix());
     txtNoteTotalLength[14].setValue(bu.getWorkOrderReferenceLength());
     txtNoteLastNo[14].setText(String.valueOf(bu.getLastWorkOrderReferenceNumber()));
     txtNoteNextNo[14].setText(bu.getNextWorkOrderReferenceNumber());
     txtNoteFreeSpace[14].setValue(((Double)bu.getWorkOrderReferenceFreeGap()).longValue());
     
     txtNotePrefix[15].setText(bu.getExtInvoicesNumberPrefix());
     txtNoteTotalLength[15].setValue(bu.getExtInvoicesNumberLength());
     txtNoteLastNo[15].setText(String.valueOf(bu.getLastExtInvoicesNumber()));
     txtNoteNextNo[15].setText(bu.getNextExtInvoicesNumber());
     txtNoteFreeSpace[15].setValue(((Double)bu.getExtInvoicesFreeGap()).longValue());
     
     txtNotePrefix[16].setText(bu.getShipmentListNumberPrefix());
     txtNoteTotalLength[16].setValue(bu.getShipmentListNumberLength());
     txtNoteLastNo[16].setText(String.valueOf(bu.getLastShipmentListInvoicesNumber()));
     txtNoteNextNo[16].setText(bu.getNextShipmentListInvoicesNumber());
     txtNoteFreeSpace[16].setValue(((Double)bu.getShipmentListFreeGap()).longValue());
     
     txtNotePrefix[17].setText(bu.getCleanroomBatchNumberPrefix());
     txtNoteTotalLength[17].setValue(bu.getCleanroomBatchNumberLength());
     txtNoteLastNo[17].setText(String.valueOf(bu.getLastCleanRoomBatchNumber()));
     txtNoteNextNo[17].setText(bu.getNextCleanRoomBatchNumber());
     txtNoteFreeSpace[17].setValue(((Double)bu.getCleanRoomBatchFreeGap()).longValue());

     activities.populate(bu.getAllActivities());
     // For each row the new value is reset to 0 and its width is set to the digits left after the
     // prefix. For total length 10 and prefix "12" that is 8 characters; for total length 2 and
     // prefix "12" it is 0 and the field is disabled. Row 11 keeps the row-11 permission; every
     // other row is enabled.
     int NextNoteLength = 0;
    for (int i = 0; i < noSequences; i++) {
        txtNoteNewValue[i].setValue(0l);
        NextNoteLength = (int)(txtNoteTotalLength[i].getValue() - txtNotePrefix[i].getText().length());
        if (NextNoteLength <=0) {
          txtNoteNewValue[i].setEnabled(false);
        }
        else {
          txtNoteNewValue[i].setNoOfChars(NextNoteLength);
          if (i == 11){
              txtNoteNewValue[i].setEnabled(enabled);
          } else {
            txtNoteNewValue[i].setEnabled(true);
          }
        }
      // Reapplies the prefix lock from initialize, because row 11's prefix may have just been
      // enabled above.
      if (notePrefixLength<=0) {
        txtNotePrefix[i].setEnabled(false);
      }
      // Every Activate button starts disabled after a load and is enabled by propertyChange only
      // once one of its row's fields changes.
      btnNoteActivate[i].setEnabled(false);
    }
    
    stockRoomsTable.populate(bu.getAllStockrooms());
    
    if (useProteus) {
        this.txtProteusLaundryCode.setText(bu.getProteusLaundryCode());
    }
    
    // In mode 1 the create-contact value is reset to 0 and the handler disables and clears the
    // radio group and combos. In other modes the stored value drives the checkbox, the radio
    // selection and whether the combos are enabled and required.
    if (hasContactManager) {
      if (getMode() == 1) {
        bu.setCreateContactCOG(0);
        this.cbCreateContactCOG.setSelected(false);
        this.cbCreateContactCOG.setEnabled(true);
        this.actioncbCreateContactCOGSelected();
      } else {
        this.cbCreateContactCOG.setSelected(bu.getCreateContactCOG() != 0);
        this.cbCreateContactCOG.setEnabled(getAccessLevel() == 0);
        this.rbSelect.setSelectedValue(bu.getCreateContactCOG());
        this.rbSelect.setEnabled(this.cbCreateContactCOG.isSelected());
        this.cmbContactCategory.setSelectedItem(bu.getContactCategory());
        cmbContactCategory.setEnabled(this.cbCreateContactCOG.isSelected());
        cmbContactCategory.setNotNull(this.cbCreateContactCOG.isSelected());
        // The follow-up user list is refreshed for the unit's ID in every mode except 4, before
        // the stored user is selected.
        if (getMode() != 4) {
          cmbFollowUpUser.refreshForActive(bu.getID());
        }
        this.cmbFollowUpUser.setSelectedItem(bu.getFollowUpUser());
        cmbFollowUpUser.setEnabled(this.cbCreateContactCOG.isSelected());
        cmbFollowUpUser.setNotNull(this.cbCreateContactCOG.isSelected());
      }
    }   
    
    
      // In mode 1 the server's default laundry bank institution is preselected; if fetching it
      // fails, the error is reported and no selection is made. Other modes show the stored
      // default.
      if (settingBankInstitution) {
      if (getMode() == 1) {
       BankInstitution bi = null;
       try {
         bi = ProxyAppServer.getInstance().getBillingMgr().getDefaultLaundryBankInstitution();
        } catch (Exception ex) {
          ExceptionHandler.handle(ex);
        }
        cmbBankInstitution.setSelectedItem(bi);
      } else {        
         cmbBankInstitution.setSelectedItem(bu.getDefaultBankInstitution());
      }
      }
      
      cmbLegalEntity.refreshExtraObjectAndSelect(bu.getLegalEntity());
      
      // The date field is filled, locked or enabled, and shown or hidden on every load from the
      // two flags read in jbInit.
      dfInvoicePeriodCloseDate.setDate(bu.getInvoicePeriodCloseDate());
      dfInvoicePeriodCloseDate.setEnabled(isAllowInvoicePeriodCloseDate);
      dfInvoicePeriodCloseDate.setVisible(isVisibleInvoicePeriodCloseDate);
      lblInvoicePeriodCloseDate.setVisible(isVisibleInvoicePeriodCloseDate);
      
      // The servicing checkbox shows the stored flag only in mode 2; other modes start unchecked.
      // The delivery table's add button follows the checkbox, while the production layout combo
      // follows the stored flag together with PACKLABELPRINTING equal to 2.
      if(this.hasORS) {
          if(getMode()==2) {
              cbORServicingBU.setSelected(bu.isOrServicingBU());
          }else {
              cbORServicingBU.setSelected(false);
          }
          deliveryBU.populate(bu.getAllOrDeliverToBU());
          deliveryBU.setEnabledAddButton(cbORServicingBU.isSelected());
          deliveryBU.refreshToolbar();
          
          cmbORProductionLabelLayout.setEnabled(bu.isOrServicingBU() && this.settingPackLabelPrinting==2);
          this.cmbORProductionLabelLayout.setNotNull(bu.isOrServicingBU() && this.settingPackLabelPrinting==2);
          // When checked, the OR fields are enabled and filled; a reason ID above 0 is selected by
          // ID, otherwise the null item. Tables get access level 0, which this form treats as
          // editable.
          if(this.cbORServicingBU.isSelected()) {
              this.txtDepositLocationORContentItems.setEnabled(true);
              this.txtDepositLocationORContentItems.setText(bu.getDepositLocationORContents());
              this.cmbReasonCodeForORContentItems.setEnabled(true);
              if (bu.getORContentsReasonID()>0) {
                  this.cmbReasonCodeForORContentItems.setSelectedItemByID(bu.getORContentsReasonID());
              }
              else {
                  this.cmbReasonCodeForORContentItems.setSelectedNullItem();
              }
              this.cmbORProductionLabelLayout.setSelectedItem(bu.getOrProductionLabelLayout());
              this.deliveryBU.setAccessLevel(0);
              if(hasImportUsedORPacks) {
                  this.txtSendingEmail.setEnabled(true);
                  this.txtRecipientEmailWithErr.setEnabled(true);
                  this.txtRecipientEmailWithoutErr.setEnabled(true);
                  this.txtSendingEmail.setNotNull(true);
                  this.txtRecipientEmailWithErr.setNotNull(true);
                  this.txtRecipientEmailWithoutErr.setNotNull(true);
                  this.orderingCustomersTable.setAccessLevel(0);
              }
          }else {
              this.cmbORProductionLabelLayout.setEnabled(false);
              this.cmbORProductionLabelLayout.clearField();
              this.txtDepositLocationORContentItems.setEnabled(false);
              this.txtDepositLocationORContentItems.clearField();
              this.cmbReasonCodeForORContentItems.setEnabled(false);
              this.cmbReasonCodeForORContentItems.clearField();
              this.deliveryBU.setAccessLevel(1);
              if(hasImportUsedORPacks) {
                  this.txtSendingEmail.setEnabled(false);
                  this.txtRecipientEmailWithErr.setEnabled(false);
                  this.txtRecipientEmailWithoutErr.setEnabled(false);
                  this.txtSendingEmail.setNotNull(false);
                  this.txtRecipientEmailWithErr.setNotNull(false);
                  this.txtRecipientEmailWithoutErr.setNotNull(false);
                  this.txtSendingEmail.clearField();
                  this.txtRecipientEmailWithErr.clearField();
                  this.txtRecipientEmailWithoutErr.clearField();
                  this.orderingCustomersTable.setAccessLevel(1);
              }
          }
          // Runs after the branch above, so stored addresses are written into the e-mail fields
          // even in the unchecked case where they were just cleared. The ordering customers table
          // is filtered on businessunit_id equal to the current object's ID.
          if(this.hasImportUsedORPacks) {
              this.txtSendingEmail.setText(bu.getSendingEmailAddress());
              this.txtRecipientEmailWithoutErr.setText(bu.getRecipientEmailAddressNoErros());
              this.txtRecipientEmailWithErr.setText(bu.getRecipientEmailAddressFailed());
              
              SelectionCriteria conditions = new SelectionCriteria();
              conditions.addCondition("businessunit_id", 1, getCurrentObject().getID(), 9);
              orderingCustomersTable.populate(conditions);
          }
      }
      
      // Credit card values are loaded only when the widgets exist; the SFTP password field is
      // re-enabled on each load.
      if(hasCreditCardSettings && sysuserAthorised) {
          txtZipPassword.setText(bu.getZipPassword());
          txtSftpPrimaryAddress.setText(bu.getSftpPrimaryAddress());
          txtSftpSecundaryAddress.setText(bu.getSftpSecundaryAddress());
          txtSftpUsername.setText(bu.getSftpUsername());
          txtSftpPassword.setText(bu.getSftpPassword());
          txtSftpPassword.setEnabled(true);
          txtMerchantId.setValue(bu.getMerchantId());
      }
      
      // Optional tables are repopulated for the loaded unit; the scrutiny table and the variable
      // services table load themselves, the latter after receiving the unit's ID.
      if (hasInternalCalc) {
          businessUnitInternalCalcInfoTable.populate(bu.getAllBusinessUnitInternalCalcInfo());
      }
      
      if(hasSCRUTINY) {
          scrutinyBU.populate();
      }
      
      // The pre-wash table is given the unit and a filter on businessunit_id equal to the current
      // object's ID.
      if (hasExtendedCustomerService){
          preWashTable.setBu(bu);
          SelectionCriteria conditions = new SelectionCriteria();
          conditions.addCondition("businessunit_id", 1, getCurrentObject().getID(), 9);
          preWashTable.populate(conditions);
      }
      
      if (hasFlexFields)
          jFlexComp.mapObjectToScreen(bu);
      
      txtPdfEmailTemplateDocument.setText(bu.getInvoicePdfTemplate());
      
      if (hasVariableServices) {
          dtoServiceChargeEventTable.setBuID(getObject().getID());
          dtoServiceChargeEventTable.populate();
      }
      
    
  }

  /**
   * @return JComponent that must have the focus at the beggining of
   * the specific operation
   */
  public JComponent getFocusedComponent(int mode) {
    // Every mode, including 2, starts with focus on the description field.
    switch (mode) {
      case 2 :return txtDescription;
      default : return txtDescription;
    }
  }
  
  /**
   * True when the plant of the session's current business unit has the EDIFAKT module; any
   * failure, including a missing unit or plant, gives false. It is called both in initialize and
   * in jbInit and decides whether the ILN fields are wired and laid out.
   */
  public boolean hasEdiFakt()
  {

      try {
        return ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"EDIFAKT");
      }
      catch (Exception ex) {
          return false;
      }
  }

  /**
   * Shows the check digit of the typed ILN digits beside the field, or clears it when the field is
   * empty; it is driven by the document listener added in initialize.
   */
  private void updateCheckDigit()
  {
      if(dfILNNumber.isFilled())
      {
          this.dfCheckDigit.setText(EDIFactNumber.calculateCheckDigit(Long.parseLong(dfILNNumber.getText()))+"");
      }
      else {
        this.dfCheckDigit.setText("");
      }
  }
  
 /**
  * Builds every widget. It must run after jbInit has read the flags, because optional widgets are
  * created only for modules that are on, and later code reaches them only under the same flags.
  */
 protected void initialize()
  {
    res = ABSResourceBundle.getBundle("BusinessUnit_Res");
    // Initialize the Code label
    lblCode = new JLabel();
    lblCode.setText(res.getString("lblCode_Text"));
    // Initialize the Code text field
    txtCode = new JABSStringTextField();
    // The code is required, at most six characters and forced to upper case.
    txtCode.setNotNull(true);
    txtCode.setNoOfChars(6);
    txtCode.setUppercase(true);
    txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblCode.setLabelFor(txtCode);
    
    // Initialize the Description label
    lblDescription = new JLabel();
    lblDescription.setText(res.getString("lblDescription_Text"));
     // Initialize the Description text field
    txtDescription = new JABSDescriptionField();
    txtDescription.setNoOfChars(30);
    txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDescription.setLabelFor(txtDescription);
    
    
    
    // Initialize the ILN label
    lblILNNumber = new JLabel();
    lblILNNumber.setText(res.getString("lblILN_Text"));
     // Initialize the ILN text field
    dfILNNumber = new JABSStringTextField();
    dfILNNumber.setNoOfChars(12);
    dfILNNumber.setAllowOnlyDigits(true);
    dfILNNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    // With EDIFAKT the check digit display follows every insert, remove or attribute change in the
    // ILN field, and the ILN becomes required.
    if(hasEdiFakt())
    {
        dfILNNumber.getDocument().addDocumentListener(new DocumentListener(){
            public void changedUpdate(DocumentEvent e) {
                updateCheckDigit();
            }
            public void removeUpdate(DocumentEvent e) {
                updateCheckDigit();
            }
            public void insertUpdate(DocumentEvent e) {
                updateCheckDigit();
            }
        });
        dfILNNumber.setNotNull(true);
    }
    lblILNNumber.setLabelFor(dfILNNumber);
    // The check digit field and the colour button use the width left after a short-2 field inside
    // a short field, minus 2 pixels, at short-field height, so they sit beside the narrower
    // fields.
    int width = (int) (ABSGridBagPanel.SHORT_FIELD.getWidth() - ABSGridBagPanel.SHORT_2_FIELD.getWidth() -2);
    int heigth = (int) ABSGridBagPanel.SHORT_FIELD.getHeight();
    dfCheckDigit = new JABSRedisplayField();
    dfCheckDigit.setPreferredSize(new Dimension(width,heigth));
    
    // Initialize the Color label
    this.lblColor = new JLabel();
    lblColor.setText(res.getString("lblStatusBarColor"));

    // Initialize the color text field
    this.txtColor = new JABSStringTextField();
    this.txtColor.setNoOfChars(6);
    this.txtColor.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    this.txtColor.setText("");
    lblColor.setLabelFor(this.txtColor);
    
    // Initialize a panel for choosing color
    this.btnColorChooser = new JABSColorChooserButton(false,this);
    this.btnColorChooser.setPreferredSize(new Dimension(width,heigth));
    // Choosing a colour marks the form changed and previews the colour as the background of the
    // empty, read-only text box.
    this.btnColorChooser.addChangeColorListener(e -> {
        setSomethingChanged(true);
        txtColor.setText("");
        txtColor.setBackground(btnColorChooser.getColor());
    });

    // Initialize the Plant label
    lblPlant = new JLabel();
    lblPlant.setText(res.getString("lblPlant_Text"));
    
    // Initialize the Plant combo box
    cmbPlant = PlantComboBox.createComboBox(false);
    cmbPlant.setNotNull(true);
    cmbPlant.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblPlant.setLabelFor(cmbPlant);
    
    
    //Tabulation
    tab = new JTabbedPane();
    // Title for the general page, created here together with the outer tab pane that jbInit fills.
    titleGeneral = new JABSFaddingLabel();
    titleGeneral.setText(res.getString("titleGeneral"));
    
    // Initialize the Division label
    lblDivision = new JLabel();
    lblDivision.setText(res.getString("lblDivision_Text"));
    
    // Initialize the Division combo box
    cmbDivision = DivisionComboBox.createComboBox();
    cmbDivision.setNotNull(true);
    cmbDivision.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDivision.setLabelFor(cmbDivision);
    
    // Initialize the Delivery Region label
    lblRegion = new JLabel();
    lblRegion.setText(res.getString("lblRegion_Text"));
    
    // Initialize the Delivery Region combo box
    cmbRegion = RegionComboBox.createComboBox();
    cmbRegion.setNotNull(true);
    cmbRegion.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblRegion.setLabelFor(cmbRegion);
    
    // Initialize the VatNumber label
    lblVatNumber = new JLabel();
    lblVatNumber.setText(res.getString("lblVatNumber_Text"));

    // Initialize the VatNumber text field
    txtVatNumber = new JABSStringTextField();
    txtVatNumber.setNoOfChars(15);
    txtVatNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblVatNumber.setLabelFor(txtVatNumber);
    
    // Initialize the InternalVatNumber label
    lblInternalVatNumber = new JLabel();
    lblInternalVatNumber.setText(res.getString("lblInternalVatNumber_Text"));

    // Initialize the InternalVatNumber text field
    txtInternalVatNumber = new JABSStringTextField();
    txtInternalVatNumber.setNoOfChars(15);
    txtInternalVatNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblInternalVatNumber.setLabelFor(txtInternalVatNumber);

    // Initialize the Label Layout label
    lblLabelLayout = new JLabel();
    lblLabelLayout.setText(res.getString("cmbLabelMat"));
    
    // Initialize the Label Layout combo box
    cmbLabelLayout = LabelLayoutComboBox.createComboBox(1);
        
      // Toggling the checkbox updates the dependent radio group and combos through
      // actioncbCreateContactCOGSelected and marks the form changed.
      this.cbCreateContactCOG = new JABSCheckBox();
      this.cbCreateContactCOG.setText(res.getString("cbCreateContactCOG"));
      this.cbCreateContactCOG.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          actioncbCreateContactCOGSelected();
          setSomethingChanged(true);
        }
      });
      
      // Initialize the CreateContactCOG Type Button Group
      rbSelect= new SelectRBBtnGroup().createABSRBBtnGroup();
      
      // Initialize the Contact Category label
      lblContactCategory = new JLabel();
      lblContactCategory.setText(res.getString("lblContactCategory"));
  
      // Initialize the Contact Category combo box
      cmbContactCategory = ContactCategoryComboBox.createComboBox();
      cmbContactCategory.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      cmbContactCategory.setSelectedNullItem();
      lblContactCategory.setLabelFor(cmbContactCategory);
      
      
      // Initialize the FollowUpUser Type label
      lblFollowUpUser = new JLabel();
      lblFollowUpUser.setText(res.getString("lblFollowUpUser"));
  
      // Initialize the FollowUpUser combo box   
      cmbFollowUpUser = SystemUserComboBox.createComboBox();
      cmbFollowUpUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      cmbFollowUpUser.setSelectedNullItem();
      lblFollowUpUser.setLabelFor(cmbFollowUpUser);
    
   
      lblBankInstitution = new JLabel();
      lblBankInstitution.setText(res.getString("lblBankInstitution"));      
      cmbBankInstitution = BankInstitutionComboBox.createComboBox();
      cmbBankInstitution.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
      lblBankInstitution.setLabelFor(cmbBankInstitution);
      // The bank list is refreshed and required only when the setting is on; otherwise the combo
      // and its label are hidden.
      if (settingBankInstitution) {
         cmbBankInstitution.refresh(true);
         cmbBankInstitution.setNotNull(true);
      }
      lblBankInstitution.setVisible(settingBankInstitution);
      cmbBankInstitution.setVisible(settingBankInstitution);
    
    
    lblLegalEntity = new JLabel();
    lblLegalEntity.setText(res.getString("lblLegalEntity"));
    // The legal entity list is limited to rows whose active column is true.
    SelectionCriteria conditions = new SelectionCriteria();
      conditions.addCondition("active", 1, Boolean.TRUE, 9);
    cmbLegalEntity = LegalEntityComboBox.createComboBox(conditions);
    cmbLegalEntity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblLegalEntity.setLabelFor(cmbLegalEntity);
    
    lblInvoicePeriodCloseDate = new JLabel();    
    lblInvoicePeriodCloseDate.setText(res.getString("lblInvoicePeriodCloseDate"));    
    dfInvoicePeriodCloseDate = new JABSDateField();
    dfInvoicePeriodCloseDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblInvoicePeriodCloseDate.setLabelFor(dfInvoicePeriodCloseDate);
    // Visibility and editability use the flags read in jbInit; mapObjectToScreen applies them
    // again on each load.
    dfInvoicePeriodCloseDate.setVisible(isVisibleInvoicePeriodCloseDate);
    lblInvoicePeriodCloseDate.setVisible(isVisibleInvoicePeriodCloseDate);
    dfInvoicePeriodCloseDate.setEnabled(isAllowInvoicePeriodCloseDate);
    
    titleNoteNumbers = new JABSFaddingLabel();
    
    titleNoteNumbers.setText(res.getString("titleNoteNumbers_Text"));
    // Initialize the Prefix label
    lblPrefix = new JLabel();
    lblPrefix.setText(res.getString("lblPrefix_Text"));
    // Initialize the Total Length label
    lblTotalLength = new JLabel();
    lblTotalLength.setText(res.getString("lblTotalLength_Text"));
    // Initialize the Last No label
    lblLastNo = new JLabel();
    lblLastNo.setText(res.getString("lblLastNo_Text"));
    // Initialize the Next No label
    lblNextNo = new JLabel();
    lblNextNo.setText(res.getString("lblNextNo_Text"));
    // Initialize the Free Space label
    lblFreeSpace = new JLabel();
    lblFreeSpace.setText(res.getString("lblFreeSpace_Text"));
    // Initialize the New Value label
    lblNewValue = new JLabel();
    lblNewValue.setText(res.getString("lblNewValue_Text"));
    // Initialize the Activate label
    lblActivate = new JLabel();
    lblActivate.setText(res.getString("lblActivate_Text"));
    
    titleNoteNumbers_Other = new JABSFaddingLabel();  
    titleNoteNumbers_Other.setText(res.getString("titleNoteNumbers_Text"));
    // Initialize the Prefix label
    lblPrefix_Other = new JLabel();
    lblPrefix_Other.setText(res.getString("lblPrefix_Text"));
    // Initialize the Total Length label
    lblTotalLength_Other = new JLabel();
    lblTotalLength_Other.setText(res.getString("lblTotalLength_Text"));
    // Initialize the Last No label
    lblLastNo_Other = new JLabel();
    lblLastNo_Other.setText(res.getString("lblLastNo_Text"));
    // Initialize the Next No label
    lblNextNo_Other = new JLabel();
    lblNextNo_Other.setText(res.getString("lblNextNo_Text"));
    // Initialize the Free Space label
    lblFreeSpace_Other = new JLabel();
    lblFreeSpace_Other.setText(res.getString("lblFreeSpace_Text"));
    // Initialize the New Value label
    lblNewValue_Other = new JLabel();
    lblNewValue_Other.setText(res.getString("lblNewValue_Text"));
    // Initialize the Activate label
    lblActivate_Other = new JLabel();
    lblActivate_Other.setText(res.getString("lblActivate_Text"));
    
    titleInvoiceNumbers = new JABSFaddingLabel();    
    titleInvoiceNumbers.setText(res.getString("titleInvoiceNumbers_Text"));
        // Initialize the Prefix label
    lblPrefix_Invoice = new JLabel();
    lblPrefix_Invoice.setText(res.getString("lblPrefix_Text"));
    // Initialize the Total Length label
    lblTotalLength_Invoice = new JLabel();
    lblTotalLength_Invoice.setText(res.getString("lblTotalLength_Text"));
    // Initialize the Last No label
    lblLastNo_Invoice = new JLabel();
    lblLastNo_Invoice.setText(res.getString("lblLastNo_Text"));
    // Initialize the Next No label
    lblNextNo_Invoice = new JLabel();
    lblNextNo_Invoice.setText(res.getString("lblNextNo_Text"));
    // Initialize the Free Space label
    lblFreeSpace_Invoice = new JLabel();
    lblFreeSpace_Invoice.setText(res.getString("lblFreeSpace_Text"));
    // Initialize the New Value label
    lblNewValue_Invoice = new JLabel();
    lblNewValue_Invoice.setText(res.getString("lblNewValue_Text"));
    // Initialize the Activate label
    lblActivate_Invoice = new JLabel();
    lblActivate_Invoice.setText(res.getString("lblActivate_Text"));
    
    // Arrays are sized with a literal 18, which must match noSequences.
    lblNotePrefix = new JLabel[18];
    txtNotePrefix = new JABSStringTextField[18];
    txtNoteTotalLength = new JABSNumberTextField[18];
    txtNoteLastNo = new JABSRealRedisplayField[18];
    txtNoteNextNo = new JABSRealRedisplayField[18];
    txtNoteFreeSpace = new JABSNumberTextField[18];
    txtNoteNewValue = new JABSNumberTextField[18];
    btnNoteActivate = new OKButton[18];
    for (int i = 0; i < noSequences; i++) {
      lblNotePrefix[i] = new JLabel();
      txtNotePrefix[i] = new JABSStringTextField();
      txtNotePrefix[i].setNotNull(false);
      txtNotePrefix[i].setAllowOnlyDigits(true);
      // Prefix input is digits only and capped at notePrefixLength characters; with a length of 0
      // or less the prefix cannot be edited at all.
      txtNotePrefix[i].setNoOfChars(notePrefixLength);
      txtNotePrefix[i].setPreferredSize(ABSGridBagPanel.DIMENSION_40);
      lblNotePrefix[i].setLabelFor(txtNotePrefix[i]);
      if (notePrefixLength<=0) {
        txtNotePrefix[i].setEnabled(false);
      }
      // Total length accepts two digits; last and next number are display fields wide enough for
      // 18 digits.
      txtNoteTotalLength[i] = new JABSNumberTextField(2);
    
      txtNoteLastNo[i] = new JABSRealRedisplayField(18,0);
      
      txtNoteNextNo[i] = new JABSRealRedisplayField(18,0);
      
      // Rows 0, 1 and 3 get an eight-character free space field at TINY_3 width when isAMM is
      // true; every other case uses six characters.
      if(i == 0 || i == 1 || i == 3){
          if(isAMM){
              // Initialize the FreeSpace text field
              txtNoteFreeSpace[i] = new JABSNumberTextField();
              txtNoteFreeSpace[i].setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
              txtNoteFreeSpace[i].setNoOfChars(8);
          }else{
              txtNoteFreeSpace[i] = new JABSNumberTextField(6);
          }
      }else{
          txtNoteFreeSpace[i] = new JABSNumberTextField(6);
      }
      // The new value starts with 18 characters; mapObjectToScreen and propertyChange narrow it to
      // the digits left after the prefix.
      txtNoteNewValue[i] = new JABSNumberTextField(18);
      
      btnNoteActivate[i] = new OKButton(this);
    }
    lblNotePrefix[0].setText(res.getString("lblPacknotePrefix_Text"));
    lblNotePrefix[1].setText(res.getString("lblConsignmentNotePrefix_Text"));
    lblNotePrefix[2].setText(res.getString("lblWeighingTicketPrefix_Text"));
    lblNotePrefix[3].setText(res.getString("lblInvoicePrefix_Text"));
    lblNotePrefix[4].setText(res.getString("lblStatement"));
    lblNotePrefix[5].setText(res.getString("lblSoil_Ticket"));
    lblNotePrefix[6].setText(res.getString("lblRemit_Batch"));
    lblNotePrefix[7].setText(res.getString("lblContact_Manager"));
    lblNotePrefix[8].setText(res.getString("lblWork_Order"));
    lblNotePrefix[9].setText(res.getString("lblPurchase_Order"));
    lblNotePrefix[10].setText(res.getString("lblClientDelNote"));
    lblNotePrefix[11].setText(res.getString("lblClientInvoice"));
    lblNotePrefix[12].setText(res.getString("lblPickList"));
    lblNotePrefix[13].setText(res.getString("lblWebOrder"));
    lblNotePrefix[14].setText(res.getString("lblWOReference"));
    lblNotePrefix[15].setText(res.getString("lblExtInvoiceSMG"));
    lblNotePrefix[16].setText(res.getString("lblShipmentList"));
    lblNotePrefix[17].setText(res.getString("lblCleanRoomBatch"));
    
    int billingTab;
    
    // When the BILLINGTAB setting is 2, row 1 is relabelled as the direct invoice prefix; if
    // reading the setting fails, a message is shown and the consignment label stays.
    try {
        billingTab = ProxyAppServer.getInstance().getIntegerSettingValue("BILLINGTAB");
        if (billingTab==2) {
            lblNotePrefix[1].setText(res.getString("lblDirectInvoicePrefix_Text"));
        }
        
    } catch (Exception e) {
        ExceptionHandler.handle(e,res.getString("msgSetting_BILLINGTAB") );
    }
    
    
    activities = new BusinessUnitActivitiesTable(this);
    activities.setPreferredSize(new Dimension(getWidth(),150));
    
    stockRoomsTable = new BusinessUnitStockRoomsTable(this);
    stockRoomsTable.setPreferredSize(new Dimension(this.getWidth(),150)); 
    
    // The laundry code field exists only with the EXPORTPROTEUS module, is required and holds four
    // characters; validateObject demands exactly four with no spaces.
    if (this.useProteus) {
      lblProteusLaundryCode = new JLabel();
      this.lblProteusLaundryCode.setText(res.getString("lblProteusLaundryCode_Text"));
      txtProteusLaundryCode = new JABSStringTextField();
      txtProteusLaundryCode.setNoOfChars(4);
      txtProteusLaundryCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
      txtProteusLaundryCode.setNotNull(true);
      lblProteusLaundryCode.setLabelFor(txtProteusLaundryCode);
    }
    
    if(this.hasORS) {
        titleORSettings = new JABSFaddingLabel();
        titleORSettings.setText(res.getString("titleORSettings"));
        lblORServicingBU = new JLabel();
        lblORServicingBU.setText(res.getString("lblORServicingBU_Text"));
        this.deliveryBU = new DeliveryBusinessUnitTable(this,this);
        this.deliveryBU.setPreferredSize(new Dimension(this.getWidth(),150));
        this.cbORServicingBU = new JABSCheckBox();
        // Checking the servicing box enables the delivery table's add button, the deposit location
        // and reason code, and the production layout when PACKLABELPRINTING is 2. Unchecking
        // disables and clears those fields and empties the delivery table. With IMPORTUSEDORPACKS
        // the e-mail fields are cleared on either change and become enabled and required only when
        // checked, and the ordering customers table is emptied.
        this.cbORServicingBU.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e)
           {
               deliveryBU.setEnabledAddButton(cbORServicingBU.isSelected());
               cmbORProductionLabelLayout.setEnabled(cbORServicingBU.isSelected() && settingPackLabelPrinting==2);
               cmbORProductionLabelLayout.setNotNull(cbORServicingBU.isSelected() && settingPackLabelPrinting==2);
               txtDepositLocationORContentItems.setEnabled(cbORServicingBU.isSelected());
               cmbReasonCodeForORContentItems.setEnabled(cbORServicingBU.isSelected());               
               deliveryBU.setAccessLevel(cbORServicingBU.isSelected()?0:1);
               deliveryBU.refreshToolbar();
               if(!cbORServicingBU.isSelected()) {
                   cmbORProductionLabelLayout.clearField();
                   txtDepositLocationORContentItems.clearField();
                   cmbReasonCodeForORContentItems.clearField();
                   deliveryBU.getTableModel().clearTable();
               }
               if(hasImportUsedORPacks) {
                   txtSendingEmail.setEnabled(cbORServicingBU.isSelected());
                   txtRecipientEmailWithErr.setEnabled(cbORServicingBU.isSelected());
                   txtRecipientEmailWithoutErr.setEnabled(cbORServicingBU.isSelected());
                   txtSendingEmail.setNotNull(cbORServicingBU.isSelected());
                   txtRecipientEmailWithErr.setNotNull(cbORServicingBU.isSelected());
                   txtRecipientEmailWithoutErr.setNotNull(cbORServicingBU.isSelected());                   
                   txtSendingEmail.clearField();
                   txtRecipientEmailWithErr.clearField();
                   txtRecipientEmailWithoutErr.clearField();
                   orderingCustomersTable.getTableModel().clearTable();
                   orderingCustomersTable.setAccessLevel(cbORServicingBU.isSelected()?0:1);
               }
           }
        });
        
        this.lblORProductionLabelLayout = new JLabel();
        this.lblORProductionLabelLayout.setText(res.getString("lblORProductionLabelLayout_Text"));
        this.cmbORProductionLabelLayout = LabelLayoutComboBox.createComboBox(6);
        this.cmbORProductionLabelLayout.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.lblORProductionLabelLayout.setLabelFor(cmbORProductionLabelLayout);
        
        
        this.lblDepositLocationORContentItems = new JLabel();
        this.lblDepositLocationORContentItems.setText(res.getString("lblDepositLocationORContentItems"));
        this.txtDepositLocationORContentItems = new JABSStringTextField();
        this.txtDepositLocationORContentItems.setNoOfChars(20);
        this.txtDepositLocationORContentItems.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.txtDepositLocationORContentItems.setEditable(true); 
        // The deposit location is still created and mapped when hidden, so code that reads it does
        // not need a separate check.
        if(settingAllowDepositStockPool < 1) {
            this.lblDepositLocationORContentItems.setVisible(false);
            this.txtDepositLocationORContentItems.setVisible(false);
        }
        
        
        this.lblReasonCodeORContentItems = new JLabel();
        this.lblReasonCodeORContentItems.setText(res.getString("lblReasonCodeORContentItems"));
        this.cmbReasonCodeForORContentItems = ReasonCodeComboBox.createComboBox();
        this.cmbReasonCodeForORContentItems.setEnabled(true);
        this.cmbReasonCodeForORContentItems.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        // The reason list is loaded through refreshForORSBusinesUnit once at creation;
        // mapObjectToScreen selects from that list by ID.
        this.cmbReasonCodeForORContentItems.refreshForORSBusinesUnit();
        
        if(hasImportUsedORPacks) {
            titleElectronicOrder = new JABSFaddingLabel();
            titleElectronicOrder.setText(res.getString("fadingLblElectroningOrder"));
            lblSendingEmail = new JLabel(res.getString("lblSendingEmail"));
            // The three e-mail fields accept up to 300 characters and start as required; the
            // servicing checkbox and mapObjectToScreen switch the requirement off while the unit
            // is not servicing.
            txtSendingEmail = new JABSStringTextField(300);
            lblSendingEmail.setLabelFor(txtSendingEmail);
            txtSendingEmail.setNotNull(true);
            this.txtSendingEmail.getAccessibleContext().setAccessibleName(res.getString("lblSendingEmail"));
            
            lblRecipientEmailWithoutErr = new JLabel(res.getString("lblRecipientEmailWithoutErr"));
            txtRecipientEmailWithoutErr = new JABSStringTextField(300);
            lblRecipientEmailWithoutErr.setLabelFor(txtRecipientEmailWithoutErr);
            txtRecipientEmailWithoutErr.setNotNull(true);
            this.txtRecipientEmailWithoutErr.getAccessibleContext().setAccessibleName(res.getString("lblRecipientEmailWithoutErr"));
            
            lblRecipientEmailWithErr = new JLabel(res.getString("lblRecipientEmailWithErr"));
            txtRecipientEmailWithErr = new JABSStringTextField(300);
            lblRecipientEmailWithErr.setLabelFor(txtRecipientEmailWithErr);
            txtRecipientEmailWithErr.setNotNull(true);
            this.txtRecipientEmailWithErr.getAccessibleContext().setAccessibleName(res.getString("lblRecipientEmailWithErr"));
            
            this.orderingCustomersTable = new OrderingCustomerTable(this);
            this.orderingCustomersTable.setPreferredSize(new Dimension(this.getWidth(),150));
        }
    }
    

     if(this.hasSCRUTINY) {
        titleScrutiny = new JABSFaddingLabel();
        titleScrutiny.setText(res.getString("titleScrutiny"));
        
        this.scrutinyBU = new ScrutinyBusinessUnitTable(this);
        this.scrutinyBU.setPreferredSize(new Dimension(this.getWidth(),150));
    }
     
     if(this.hasExtendedCustomerService) {
        titlePreWashDays = new JABSFaddingLabel();
        titlePreWashDays.setText(res.getString("titlePreWashDays"));
        
        preWashTable = new PreWashDaysDefinitionTable(this);
        preWashTable.setPreferredSize(new Dimension(this.getWidth(),150));
     }
     
     if (hasVariableServices) {
         titleVariableServices = new JABSFaddingLabel();
         titleVariableServices.setText(res.getString("titleVariableServices"));
         
         dtoServiceChargeEventTable = new DTOServiceChargeEventTable();
         dtoServiceChargeEventTable.setPreferredSize(new Dimension(this.getWidth(), 150));
     }
    
    // The credit card widgets are created only when the module is on and the user is authorised,
    // matching the guards in the mapping, validation and layout code.
    if(hasCreditCardSettings && sysuserAthorised) {
        titleCreditCardInterface = new JABSFaddingLabel();
        titleCreditCardInterface.setText(res.getString("titleCreditCardInterface_Text"));
        lblZipPassword = new JLabel();
        lblZipPassword.setText(res.getString("lblZipPassword_Text"));
        txtZipPassword = new JABSPasswordField();
        txtZipPassword.setNoOfChars(40);
        txtZipPassword.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtZipPassword.setNotNull(true);
        lblZipPassword.setLabelFor(txtZipPassword);
        lblSftpPrimaryAddress = new JLabel();
        lblSftpPrimaryAddress.setText(res.getString("lblSftpPrimaryAddress_Text"));
        txtSftpPrimaryAddress = new JABSStringTextField();
        txtSftpPrimaryAddress.setNoOfChars(50);
        txtSftpPrimaryAddress.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
        txtSftpPrimaryAddress.setNotNull(true);
        lblSftpPrimaryAddress.setLabelFor(txtSftpPrimaryAddress);
        lblSftpSecundaryAddress = new JLabel();
        lblSftpSecundaryAddress.setText(res.getString("lblSftpSecundaryAddress_Text"));
        txtSftpSecundaryAddress = new JABSStringTextField();
        txtSftpSecundaryAddress.setNoOfChars(50);
        txtSftpSecundaryAddress.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
        txtSftpSecundaryAddress.setNotNull(true);
        lblSftpSecundaryAddress.setLabelFor(txtSftpSecundaryAddress);
        lblSftpUsername = new JLabel();
        lblSftpUsername.setText(res.getString("lblSftpUsername_Text"));
        txtSftpUsername = new JABSStringTextField();
        txtSftpUsername.setNoOfChars(40);
        txtSftpUsername.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtSftpUsername.setNotNull(true);
        lblSftpUsername.setLabelFor(txtSftpUsername);
        lblSftpPassword = new JLabel();
        lblSftpPassword.setText(res.getString("lblSftpPassword_Text"));
        txtSftpPassword = new JABSPasswordField();
        txtSftpPassword.setNoOfChars(40);
        txtSftpPassword.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtSftpPassword.setNotNull(true);
        lblSftpPassword.setLabelFor(txtSftpPassword);
        btnChangePassword = new JButton();
        btnChangePassword.setText(res.getString("btn_ChangePassword"));        
        // The change-password button opens ChangeSFTPPasswordDlg for the current object.
        btnChangePassword.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            actionChangePassword();
          }
        });
        this.lblMerchantId= new JLabel();
        this.lblMerchantId.setText(res.getString("lblMerchantId_Text"));
        this.txtMerchantId = new JABSNumberTextField();
        this.txtMerchantId.setNoOfChars(15);
        // The merchant ID must be positive and is required; validateObject also rejects values of
        // 0 or less.
        this.txtMerchantId.setPositive(true);
        this.txtMerchantId.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.txtMerchantId.setNotNull(true);
        this.lblMerchantId.setLabelFor(txtMerchantId);
    }
    
    if(hasInternalCalc) {
        businessUnitInternalCalcInfoTable = new BusinessUnitInternalCalcInfoTable(this);
        businessUnitInternalCalcInfoTable.setPreferredSize(new Dimension(this.getWidth(),150));    
    }
    
    if (this.hasBundleSort) {
        lblBundleSortLabelLayout = new JLabel();
        lblBundleSortLabelLayout.setText(res.getString("lblBundleSortLabelLayout_Text"));
        cmbBundleSortLabelLayout = LabelLayoutComboBox.createComboBox(1);
        cmbBundleSortLabelLayout.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblBundleSortLabelLayout.setLabelFor(cmbBundleSortLabelLayout);
    }
    
    if(hasFlexFields)
        jFlexComp = new JFlexComponent("BusinessUnit", this);
    
    lblPdfEmailTemplateDocument = new JLabel();
    lblPdfEmailTemplateDocument.setText(res.getString("lblPdfTemplateEmailDocument"));
    txtPdfEmailTemplateDocument = new JABSStringTextField();
    txtPdfEmailTemplateDocument.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtPdfEmailTemplateDocument.setEditable(true);
    lblPdfEmailTemplateDocument.setLabelFor(txtPdfEmailTemplateDocument);
    // The file chooser starts at the file system root named by File.separatorChar and writes the
    // chosen path into the template field; the open button uses MainFrame's browser path to open
    // the file named there.
    btnOpenPdfEmailTemplate = new ABSFileChooserButton(true);
    btnOpenPdfEmailTemplate.setStartedLocation(String.valueOf(File.separatorChar));
    btnOpenPdfEmailTemplate.setSyncronizeTextField(txtPdfEmailTemplateDocument);
    btnOpenPdfEmailTemplate.setPreferredSize(new Dimension(19,19));	
    btnGoPdfEmailTemplate = new JABSOpenButton(MainFrame.getBrowserPath());
    btnGoPdfEmailTemplate.setPreferredSize(new Dimension(19,19));	
    btnGoPdfEmailTemplate.setTextFieldForFile(txtPdfEmailTemplateDocument);
   
  }
 
 /**
  * Reads settings and module flags, calls initialize, then lays the widgets into the general
  * header, the tab pages and the outer tab pane. The flag reads must come before initialize.
  */
 protected void jbInit() {
  
    this.notePrefixLength = ProxyAppServer.getInstance().getIntegerSettingValue("NOTEPREFIXLENGTH");
    // Defaults are set before the try block, so if one server call fails the flags fetched before
    // it keep their values and the rest stay false. hasContactManager, isAMM, hasSHIPMENTLIST and
    // hasCLEANROOMBATCHES are not reset here and rely on the field default of false.
    this.useMatStorage = false;
    this.usePwb = false;
    this.useFakt = false;
    this.useProteus = false;
    this.settingBankInstitution = false;
    this.hasORS=false;
    this.hasCreditCardSettings = false;
    this.sysuserAthorised = false;
    this.useFixedWOReference=false;
    this.hasInternalCalc=false;
    this.usesExportInvoicesToSMG=false;
    this.hasSCRUTINY=false; 
    this.hasImportUsedORPacks=false;
    
    this.hasExtendedCustomerService = false;
    this.hasVariableServices = false;
    this.hasFlexFields = false;
    this.hasBundleSort = false;
    
    this.isAllowInvoicePeriodCloseDate = false;
    this.isVisibleInvoicePeriodCloseDate = false;
    try {
          this.settingBankInstitution = ProxyAppServer.getInstance().getBooleanSettingValue("BANKINSTITUTION");
          // Module checks use the plant of the session's current business unit, not the edited
          // one, so which tabs and rows exist is fixed for the session; only row 11's permission
          // is rechecked against the loaded unit's plant.
          this.useMatStorage = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"MATSTORAGE");
          this.usePwb = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"PWBBASIS");
          this.useFakt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"FAKT");
          this.useProteus = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"EXPORTPROTEUS");
          this.hasContactManager = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"CONTACTMANAGER");
          this.hasORS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"ORS");
          this.hasCreditCardSettings = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"CREDITCARDINTERFACE");
          SysUserProfile sysUser = ProxyAppServer.getInstance().getSysUserProfile();
          // Credit card fields need the user's own authorisation as well as the module; both are
          // read in this block.
          this.sysuserAthorised = sysUser.isCreditCardAuthorised();
          this.useFixedWOReference=ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"FIXEDWOREFERENCE");
          this.hasInternalCalc = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"INTERNALCALC");
          this.usesExportInvoicesToSMG = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"EXPORTINVOICESSMG");
          this.hasSCRUTINY=ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"SCRUTINY");
          // Compares the configured company short name with CustomerCode.AMM's code, ignoring
          // case.
          this.isAMM  = CustomerCode.AMM.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName());
          this.hasSHIPMENTLIST = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"SHIPMENTLIST");
          this.settingPackLabelPrinting = Integer.valueOf(ProxyAppServer.getInstance().getIntegerSettingValue("PACKLABELPRINTING"));
          this.settingAllowDepositStockPool = Integer.valueOf(ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWDEPOSITSTOCKPOOL"));
          this.hasImportUsedORPacks = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"IMPORTUSEDORPACKS");
          this.hasExtendedCustomerService = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"EXTENDEDCUSTOMERSERVICE");
          this.hasFlexFields = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"FLEXFIELDS");
          this.hasBundleSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BUNDLESORT");
          this.isAllowInvoicePeriodCloseDate = ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().isAllowInvoicePeriodCloseDate();
          this.isVisibleInvoicePeriodCloseDate = ProxyAppServer.getInstance().getBooleanSettingValue("ENDOFTHEMONTH");
          this.hasVariableServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
          this.hasCLEANROOMBATCHES = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"CLEANROOMBATCHES");
        
        
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    
    
  
    // Widgets are built only now, after every flag has its final value.
    initialize();
   
  
    
    // Create a ABSGridBagPanel object and add components to the panel.
    ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
   
    // Header above the tabs: code in row 1, ILN and check digit in columns 3 to 5 only with
    // EDIFAKT, colour in columns 6 to 8, then description and plant spanning four columns in rows
    // 2 and 3.
    gridBagPanel.addComponent(lblCode, 1, 1);
    gridBagPanel.addComponent(txtCode, 1, 2);
    
    if(hasEdiFakt())
    {
        gridBagPanel.addComponent(lblILNNumber, 1, 3);
        gridBagPanel.addComponent(dfILNNumber, 1, 4);
        gridBagPanel.addComponent(dfCheckDigit, 1, 5);

    }
    
        gridBagPanel.addComponent(lblColor, 1, 6);
        gridBagPanel.addComponent(this.txtColor, 1, 7);
        gridBagPanel.addComponent(btnColorChooser,1,8,1,1);
    
    
    gridBagPanel.addComponent(lblDescription, 2, 1);
    gridBagPanel.addFilledComponent(txtDescription, 2, 2, 4, 1, 2);
    gridBagPanel.addComponent(lblPlant, 3, 1);
    gridBagPanel.addFilledComponent(cmbPlant, 3, 2, 4, 1, 2);
    
    //Panel with General Data    
    ABSGridBagPanel gridBagPanelPage1 = new ABSGridBagPanel();
    // General page: the title in row 1 and division, region, VAT and internal VAT in rows 2 to 5
    // of columns 1 and 2; contact manager widgets use columns 5 and 6, so their row numbers do not
    // clash.
    gridBagPanelPage1.addFilledComponent(titleGeneral, 1, 1, 8, 1, 2);
    gridBagPanelPage1.addFilledComponent(lblDivision, 2, 1, 1, 1, 2);
    gridBagPanelPage1.addFilledComponent(cmbDivision, 2, 2, 1, 1, 2);
    gridBagPanelPage1.addFilledComponent(lblRegion, 3, 1, 1, 1, 2);
    gridBagPanelPage1.addFilledComponent(cmbRegion, 3, 2, 1, 1, 2);
    gridBagPanelPage1.addFilledComponent(lblVatNumber, 4, 1, 1, 1, 2);
    gridBagPanelPage1.addFilledComponent(txtVatNumber, 4, 2, 1, 1, 2);
    gridBagPanelPage1.addFilledComponent(lblInternalVatNumber, 5, 1, 1, 1, 2);
    gridBagPanelPage1.addFilledComponent(txtInternalVatNumber, 5, 2, 1, 1, 2);
    
    if (this.hasContactManager) {
      gridBagPanelPage1.addComponent(cbCreateContactCOG, 2, 5,3,1);
      gridBagPanelPage1.addComponent(rbSelect.getRBButton(1), 3, 6);
      gridBagPanelPage1.addComponent(rbSelect.getRBButton(2), 4, 6);
      gridBagPanelPage1.addComponent(rbSelect.getRBButton(3), 5, 6);
      gridBagPanelPage1.addComponent(lblContactCategory, 6, 5);
      gridBagPanelPage1.addFilledComponent(cmbContactCategory, 6, 6, 1, 1, 2);
      gridBagPanelPage1.addComponent(lblFollowUpUser, 7, 5);
      gridBagPanelPage1.addFilledComponent(cmbFollowUpUser, 7, 6, 1, 1, 2);
    }
    
    // Optional rows stack from row 6 and index grows only when a row is added, so missing modules
    // leave no gap. For example, with MATSTORAGE off and BUNDLESORT on the bundle sort layout
    // takes row 6 and the next present row takes row 7.
    int index =6;
    if (useMatStorage){
      gridBagPanelPage1.addFilledComponent(lblLabelLayout, index, 1, 1, 1, 2);
      gridBagPanelPage1.addFilledComponent(cmbLabelLayout, index++, 2, 1, 1, 2);
    }

    if(hasBundleSort) {
        gridBagPanelPage1.addFilledComponent(lblBundleSortLabelLayout, index, 1, 1, 1, 2);
        gridBagPanelPage1.addFilledComponent(cmbBundleSortLabelLayout, index++, 2, 1, 1, 2);           
    }
    
    if (useProteus){
      gridBagPanelPage1.addFilledComponent(lblProteusLaundryCode, index, 1, 1, 1, 2);
      gridBagPanelPage1.addComponent(txtProteusLaundryCode, index++, 2, 1, 1);
    }
    
     
      if (settingBankInstitution) {
        gridBagPanelPage1.addFilledComponent(lblBankInstitution, index, 1, 1, 1, 2);      
        gridBagPanelPage1.addFilledComponent(cmbBankInstitution, index++, 2, 1, 1, 2);
      }
    

      // Asked here, after initialize, because the combo already exists and only its placement and
      // later mapping depend on the answer.
      existsLegalEntity = existsLegalEntity();
      if (existsLegalEntity) {
        gridBagPanelPage1.addFilledComponent(lblLegalEntity, index, 1, 1, 1, 2);  
        gridBagPanelPage1.addFilledComponent(cmbLegalEntity, index++, 2, 1, 1, 2);
      }

      // Template field and its two buttons share one flow panel with no horizontal gap and no
      // field margin, so they sit as one control in column 2.
      FlowLayout panelLayout = new FlowLayout(FlowLayout.LEFT);
      panelLayout.setHgap(0);
      JPanel textfieldAndButtonsPanel = new JPanel(panelLayout);
      txtPdfEmailTemplateDocument.setMargin(new Insets(0, 0, 0, 0));
      textfieldAndButtonsPanel.add(txtPdfEmailTemplateDocument);
      textfieldAndButtonsPanel.add(btnOpenPdfEmailTemplate);
      textfieldAndButtonsPanel.add(btnGoPdfEmailTemplate);

      gridBagPanelPage1.addFilledComponent(lblPdfEmailTemplateDocument, index, 1, 1, 1, 2);
      gridBagPanelPage1.addComponent(textfieldAndButtonsPanel, index++, 2);
      
      // The close date row is always laid out; its visibility is set separately from the
      // ENDOFTHEMONTH flag.
      gridBagPanelPage1.addFilledComponent(lblInvoicePeriodCloseDate, index, 1, 1, 1, 2);  
      gridBagPanelPage1.addComponent(dfInvoicePeriodCloseDate, index++, 2);      

    //Panel with Number sequence
    ABSGridBagPanel gridBagPanelPage21 = new ABSGridBagPanel();
    gridBagPanelPage21.addFilledComponent(titleNoteNumbers, 1, 1, 8, 1, 2);
    
    ABSGridBagPanel gridBagPanelPage22 = new ABSGridBagPanel();
    gridBagPanelPage22.addFilledComponent(titleInvoiceNumbers, 1, 1, 8, 1, 2);
    gridBagPanelPage22.addFilledComponent(titleNoteNumbers_Other, 6, 1, 8, 1, 2);
    
    gridBagPanelPage21.addComponent(lblPrefix, 2, 2);
    gridBagPanelPage21.addComponent(lblTotalLength, 2, 3);
    gridBagPanelPage21.addComponent(lblFreeSpace, 2, 4);
    gridBagPanelPage21.addComponent(lblLastNo, 2, 5);
    gridBagPanelPage21.addComponent(lblNextNo, 2, 6);
    gridBagPanelPage21.addComponent(lblNewValue, 2, 7);
    gridBagPanelPage21.addComponent(lblActivate, 2, 8);
    
    gridBagPanelPage22.addComponent(lblPrefix_Invoice, 2, 2);
    gridBagPanelPage22.addComponent(lblTotalLength_Invoice, 2, 3);
    gridBagPanelPage22.addComponent(lblFreeSpace_Invoice, 2, 4);
    gridBagPanelPage22.addComponent(lblLastNo_Invoice, 2, 5);
    gridBagPanelPage22.addComponent(lblNextNo_Invoice, 2, 6);
    gridBagPanelPage22.addComponent(lblNewValue_Invoice, 2, 7);
    gridBagPanelPage22.addComponent(lblActivate_Invoice, 2, 8);
    
    gridBagPanelPage22.addComponent(lblPrefix_Other, 7, 2);
    gridBagPanelPage22.addComponent(lblTotalLength_Other, 7, 3);
    gridBagPanelPage22.addComponent(lblFreeSpace_Other, 7, 4);
    gridBagPanelPage22.addComponent(lblLastNo_Other, 7, 5);
    gridBagPanelPage22.addComponent(lblNextNo_Other, 7, 6);
    gridBagPanelPage22.addComponent(lblNewValue_Other, 7, 7);
    gridBagPanelPage22.addComponent(lblActivate_Other, 7, 8);

    
    // Invoice, statement and client invoice (indices 3, 4, 11) go to the invoice group at row 2
    // plus k: index 3 to row 3, index 4 to row 4, index 11 to row 5.
    int k=0;
    //Sequence
    for ( int i = 0; i < noSequences; i++ ) {
        if (i ==11 || i==3 || i==4) {
            if(i==3)
                k=1;
            if(i==4)
                k=2;
            if(i==11)
                k=3;
            
            gridBagPanelPage22.addFilledComponent(lblNotePrefix[i], 2+k, 1, 1, 1, 2);
            gridBagPanelPage22.addFilledComponent(txtNotePrefix[i], 2+k, 2, 1, 1, 2);
            gridBagPanelPage22.addFilledComponent(txtNoteTotalLength[i], 2+k, 3, 1, 1, 2);
            gridBagPanelPage22.addFilledComponent(txtNoteFreeSpace[i], 2+k, 4, 1, 1, 2);
            gridBagPanelPage22.addFilledComponent(txtNoteLastNo[i], 2+k, 5, 1, 1, 2);
            gridBagPanelPage22.addFilledComponent(txtNoteNextNo[i], 2+k, 6, 1, 1, 2);
            gridBagPanelPage22.addFilledComponent(txtNoteNewValue[i], 2+k, 7, 1, 1, 2);
            gridBagPanelPage22.addFilledComponent(btnNoteActivate[i], 2+k, 8, 1, 1, 2);
      } else {
        // Other group rows sit at 7 plus the index: 6 and 7 at rows 13 and 14, 12 and 13 at rows
        // 19 and 20, and 14 or 15 at rows 21 and 22 only with their modules.
        if((i>=6 && i<=7) || i==12 || i==13 || (useFixedWOReference && i==14) || (usesExportInvoicesToSMG && i==15)) {
        gridBagPanelPage22.addFilledComponent(lblNotePrefix[i], 7+i, 1, 1, 1, 2);
        gridBagPanelPage22.addFilledComponent(txtNotePrefix[i], 7+i, 2, 1, 1, 2);
        gridBagPanelPage22.addFilledComponent(txtNoteTotalLength[i], 7+i, 3, 1, 1, 2);
        gridBagPanelPage22.addFilledComponent(txtNoteFreeSpace[i], 7+i, 4, 1, 1, 2);
        gridBagPanelPage22.addFilledComponent(txtNoteLastNo[i], 7+i, 5, 1, 1, 2);
        gridBagPanelPage22.addFilledComponent(txtNoteNextNo[i], 7+i, 6, 1, 1, 2);
        gridBagPanelPage22.addFilledComponent(txtNoteNewValue[i], 7+i, 7, 1, 1, 2);
            gridBagPanelPage22.addFilledComponent(btnNoteActivate[i], 7+i, 8, 1, 1, 2);
        } else {        
            // Main grid rows sit at 3 plus the index: indices 0, 1, 2, 5, 8 and 9 always, and 10
            // only with PWBBASIS. Indices 14 to 17 that reach this point never go here.
            if ((usePwb && i==10) || (i != 10 &&  i != 14 && i != 15 && i != 16 && i != 17)) {
                gridBagPanelPage21.addFilledComponent(lblNotePrefix[i], 3+i, 1, 1, 1, 2);
                gridBagPanelPage21.addFilledComponent(txtNotePrefix[i], 3+i, 2, 1, 1, 2);
                gridBagPanelPage21.addFilledComponent(txtNoteTotalLength[i], 3+i, 3, 1, 1, 2);
                gridBagPanelPage21.addFilledComponent(txtNoteFreeSpace[i], 3+i, 4, 1, 1, 2);
                gridBagPanelPage21.addFilledComponent(txtNoteLastNo[i], 3+i, 5, 1, 1, 2);
                gridBagPanelPage21.addFilledComponent(txtNoteNextNo[i], 3+i, 6, 1, 1, 2);
                gridBagPanelPage21.addFilledComponent(txtNoteNewValue[i], 3+i, 7, 1, 1, 2);
                gridBagPanelPage21.addFilledComponent(btnNoteActivate[i], 3+i, 8, 1, 1, 2);
            }else{
                // Shipment list (16) goes to row 24 and cleanroom batch (17) to row 26 of the
                // other group, each only with its module; a row that is not placed keeps its
                // widgets, which are still filled on load but not shown.
                if(hasSHIPMENTLIST && i==16){
                    gridBagPanelPage22.addFilledComponent(lblNotePrefix[i], 8+i, 1, 1, 1, 2);
                    gridBagPanelPage22.addFilledComponent(txtNotePrefix[i], 8+i, 2, 1, 1, 2);
                    gridBagPanelPage22.addFilledComponent(txtNoteTotalLength[i], 8+i, 3, 1, 1, 2);
                    gridBagPanelPage22.addFilledComponent(txtNoteFreeSpace[i], 8+i, 4, 1, 1, 2);
                    gridBagPanelPage22.addFilledComponent(txtNoteLastNo[i], 8+i, 5, 1, 1, 2);
                    gridBagPanelPage22.addFilledComponent(txtNoteNextNo[i], 8+i, 6, 1, 1, 2);
                    gridBagPanelPage22.addFilledComponent(txtNoteNewValue[i], 8+i, 7, 1, 1, 2);
                    gridBagPanelPage22.addFilledComponent(btnNoteActivate[i], 8+i, 8, 1, 1, 2);
                }
                else{
                    if(hasCLEANROOMBATCHES && i==17){
                        gridBagPanelPage22.addFilledComponent(lblNotePrefix[i], 9+i, 1, 1, 1, 2);
                        gridBagPanelPage22.addFilledComponent(txtNotePrefix[i], 9+i, 2, 1, 1, 2);
                        gridBagPanelPage22.addFilledComponent(txtNoteTotalLength[i], 9+i, 3, 1, 1, 2);
                        gridBagPanelPage22.addFilledComponent(txtNoteFreeSpace[i], 9+i, 4, 1, 1, 2);
                        gridBagPanelPage22.addFilledComponent(txtNoteLastNo[i], 9+i, 5, 1, 1, 2);
                        gridBagPanelPage22.addFilledComponent(txtNoteNextNo[i], 9+i, 6, 1, 1, 2);
                        gridBagPanelPage22.addFilledComponent(txtNoteNewValue[i], 9+i, 7, 1, 1, 2);
                        gridBagPanelPage22.addFilledComponent(btnNoteActivate[i], 9+i, 8, 1, 1, 2);
                    }
                }
            }
        }  
      }
    }

    
    // Each grid sits at the top of a BorderLayout panel so it keeps its preferred height instead
    // of stretching over the tab.
    JPanel panelForPage1 = new JPanel(new BorderLayout());
    panelForPage1.add(gridBagPanelPage1,BorderLayout.NORTH);
    JPanel panelForPage21 = new JPanel(new BorderLayout());
    panelForPage21.add(gridBagPanelPage21,BorderLayout.NORTH);
    JPanel panelForPage22 = new JPanel(new BorderLayout());
    panelForPage22.add(gridBagPanelPage22,BorderLayout.NORTH);

    //creates inside tab for sequences
    JTabbedPane tabNoteNumbers = new JTabbedPane();
    tabNoteNumbers.addTab(res.getString("lblNote_Numbers"), panelForPage21);
    tabNoteNumbers.addTab(res.getString("lblOther"), panelForPage22);
    
    // This order fixes the activities tab at index 1, which mapObjectToScreen relies on.
    tab.addTab(res.getString("lblGeneral"), panelForPage1);
    tab.addTab(res.getString("lblActivities"), activities);
    tab.addTab(res.getString("lblNote_Numbers"), tabNoteNumbers);
    tab.addTab(res.getString("lblStockrooms"), stockRoomsTable);

    // ORS tab: servicing checkbox and a nested grid of OR fields at the top, the delivery business
    // unit table filling the centre; with IMPORTUSEDORPACKS it becomes a sub-tab beside an
    // electronic-order sub-tab.
    if(hasORS) {
        ABSGridBagPanel gridBagPanelORS = new ABSGridBagPanel();
        ABSGridBagPanel gridBagPanelORS2 = new ABSGridBagPanel();
        gridBagPanelORS.addFilledComponent(this.titleORSettings, 1, 1, 8, 1, 2);
        gridBagPanelORS.addComponent(cbORServicingBU, 2, 1);
        gridBagPanelORS.addComponent(lblORServicingBU, 2, 2);
        gridBagPanelORS2.addAnchoredComponent(this.lblORProductionLabelLayout, 1, 1,13);
        gridBagPanelORS2.addAnchoredComponent(this.cmbORProductionLabelLayout, 1, 2,13);
        gridBagPanelORS2.addAnchoredComponent(this.lblDepositLocationORContentItems, 2, 1,13);
        gridBagPanelORS2.addAnchoredComponent(this.txtDepositLocationORContentItems, 2, 2,13);
        gridBagPanelORS2.addAnchoredComponent(this.lblReasonCodeORContentItems, 3, 1,13);
        gridBagPanelORS2.addAnchoredComponent(this.cmbReasonCodeForORContentItems, 3, 2,13);
        gridBagPanelORS.addAnchoredComponent(gridBagPanelORS2, 2, 8,13);
        JPanel panelORS = new JPanel(new BorderLayout());
        panelORS.add(gridBagPanelORS,BorderLayout.NORTH);
        panelORS.add(deliveryBU,BorderLayout.CENTER);
        
        if(hasImportUsedORPacks) {
            ABSGridBagPanel panelElectronigOrder = new ABSGridBagPanel();
            panelElectronigOrder.addFilledComponent(titleElectronicOrder, 1, 1, 2, 1, 2);
            panelElectronigOrder.addComponent(lblSendingEmail, 2, 1);
            panelElectronigOrder.addComponent(txtSendingEmail, 2, 2);
            panelElectronigOrder.addComponent(lblRecipientEmailWithoutErr, 3, 1);
            panelElectronigOrder.addComponent(txtRecipientEmailWithoutErr, 3, 2);
            panelElectronigOrder.addComponent(lblRecipientEmailWithErr, 4, 1);
            panelElectronigOrder.addComponent(txtRecipientEmailWithErr, 4, 2);
            
            JPanel panelElectronicOrder = new JPanel(new BorderLayout());
            panelElectronicOrder.add(panelElectronigOrder,BorderLayout.NORTH);
            panelElectronicOrder.add(orderingCustomersTable,BorderLayout.CENTER);
            
            JTabbedPane orsTabPane = new JTabbedPane();
            orsTabPane.add(res.getString("lblGeneralSetting"), panelORS);
            orsTabPane.add(res.getString("tabElectronigOrder"),panelElectronicOrder);
            tab.addTab(res.getString("titleORSettings"), orsTabPane);
        } else {
            tab.addTab(res.getString("titleORSettings"), panelORS);
        }        
    }
    
    // Credit card tab rows are numbered with idx, so a new field is added by inserting a pair and
    // an increment; the change-password button sits beside the SFTP password.
    if (this.hasCreditCardSettings && this.sysuserAthorised) {
        ABSGridBagPanel panel = new ABSGridBagPanel();
        int idx = 1;
        panel.addFilledComponent(titleCreditCardInterface, idx, 1, 3, 1, 2);
        idx++;
        panel.addComponent(lblZipPassword, idx, 1, 1, 1);
        panel.addComponent(txtZipPassword, idx, 2, 1, 1);
        idx++;
        panel.addComponent(lblSftpPrimaryAddress, idx, 1, 1, 1);
        panel.addComponent(txtSftpPrimaryAddress, idx, 2, 2, 1);
        idx++;
        panel.addComponent(lblSftpSecundaryAddress, idx, 1, 1, 1);
        panel.addComponent(txtSftpSecundaryAddress, idx, 2, 2, 1);
        idx++;
        panel.addComponent(lblSftpUsername, idx, 1, 1, 1);
        panel.addComponent(txtSftpUsername, idx, 2, 1, 1);
        idx++;
        panel.addComponent(lblSftpPassword, idx, 1, 1, 1);
        panel.addComponent(txtSftpPassword, idx, 2, 1, 1);
        panel.addComponent(btnChangePassword, idx, 3, 2, 1);
        idx++;
         panel.addComponent(lblMerchantId, idx, 1, 1, 1);
        panel.addComponent(txtMerchantId, idx, 2, 1, 1);
        idx++;
        
        
        JPanel nPanel = new JPanel(new BorderLayout());
        nPanel.add(panel,BorderLayout.NORTH);
        tab.addTab(res.getString("titleTabCreditCard_Text"), nPanel);
    }
    if(hasInternalCalc) {
        tab.addTab(res.getString("lblInternalCalculation"), businessUnitInternalCalcInfoTable);
    }
    if(hasSCRUTINY) {
        JPanel panelScrutiny = new JPanel(new BorderLayout());
        panelScrutiny.add(scrutinyBU,BorderLayout.CENTER);
        tab.addTab(res.getString("titleScrutiny"),panelScrutiny );
    }
    
    if(hasExtendedCustomerService) {
        JPanel panelPreWash = new JPanel(new BorderLayout());
        panelPreWash.add(preWashTable,BorderLayout.CENTER);
        tab.addTab(res.getString("titlePreWashDays"),panelPreWash );
    }
    
    if (hasVariableServices) {
        JPanel panelVariableServices = new JPanel(new BorderLayout());
        panelVariableServices.add(dtoServiceChargeEventTable, BorderLayout.CENTER);
        tab.addTab(res.getString("titleVariableServices"), panelVariableServices);
    }
    
    // The flex fields tab is added only when the flex component returns a panel from its
    // initialize.
    if (hasFlexFields) {
        JPanel p = jFlexComp.initialize();
        if (p != null) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(p, BorderLayout.NORTH);
            tab.addTab(res.getString("titleFlexFields"), panel);
        }
    }
   
    // The outer tab pane starts at row 4 under the header rows and spans eight columns.
    gridBagPanel.addFilledComponent(tab, 4, 1, 8, 10, 1);

    setLayout(new BorderLayout());
    add(gridBagPanel, BorderLayout.CENTER);
  }

  // Button that activates a new value for its number sequence
  private class OKButton extends JButton {
    public OKButton(JBusinessUnit owner){
     super();
     setPreferredSize(ABSGridBagPanel.DIMENSION_40);
     addActionListener(e -> owner.btn_ActivateNewValue(e));
    }
  }
  


  /**
   * Activates a new range for one number sequence after a confirmation. It identifies the row,
   * checks prefix, length and free space, computes the bounds, saves the unit first when needed,
   * copies the row's prefix and length into the object, and calls the server to create the
   * sequence and update the unit together.
   */
  private void btn_ActivateNewValue(ActionEvent e) {
    // initialize everything
    if (JOptionPane.showConfirmDialog(this,res.getString("msgOnlyForUser") + "\n"+
                                                            res.getString("msgOnlyForUser2"),res.getString("msgWarning"),
                                     JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      
    }
    String sequenceName = "";
    String notePrefix = "";
    long totalLength = 0;
    long sufixLength = 0;
    long freeSpace = 0;
    long newValue = 0;
    long prefixLength = 0;
    int i = 0;
    // Reset so that an empty prefix adds nothing to the lower bound computed further down.
    this.newMinimumNote = 0;

    // Maps the clicked button to its row index and the server-side sequence name; a source
    // matching no row shows an error and stops.
    if (e.getSource() == this.btnNoteActivate[0]) {
        i = 0;
        sequenceName = "SEQ_DELIVERYNOTE";
    }
    else {
        if (e.getSource() == this.btnNoteActivate[1]) {
            i = 1;
            sequenceName = "SEQ_CONSIGNMENT";
        }
        else {
            if (e.getSource() == this.btnNoteActivate[2]) {
                i = 2;
                sequenceName = "SEQ_WEIGHINGTICKET";
            }
            else {
                if (e.getSource() == this.btnNoteActivate[3]) {
                    i = 3;
                    sequenceName = "SEQ_INVOICE";
                }
                else {
                    if (e.getSource() == this.btnNoteActivate[4]) {
                        i = 4;
                        sequenceName = "SEQ_STATEMENT";
                    }
                    else {
                         if (e.getSource() == this.btnNoteActivate[5]) {
                             i = 5;
                             sequenceName = "SEQ_SOILTICKET";
                         }
                         else {
                             if (e.getSource() == this.btnNoteActivate[6]) {
                                 i = 6;
                                 sequenceName = "SEQ_REMITBATCH";
                             }
                             else {
                                 if (e.getSource() == this.btnNoteActivate[7]) {
                                     i = 7;
                                     sequenceName = "SEQ_CONTACTMGR";
                                 }
                                 else {
                                     if (e.getSource() == this.btnNoteActivate[8]) {
                                         i = 8;
                                         sequenceName = "SEQ_WORKORDER";
                                     }
                                     else {
                                         if (e.getSource() == this.btnNoteActivate[9]) {
                                             i = 9;
                                             sequenceName = "SEQ_PURCHASEORDER";
                                         }
                                         else {
                                             if (e.getSource() == this.btnNoteActivate[10]) {
                                                 i = 10;
                                                 sequenceName = "SEQ_CLIENTDELNOTE";
                                             }
                                             else {
                                                 if (e.getSource() == this.btnNoteActivate[11]) {
                                                     i = 11;
                                                     sequenceName = "SEQ_CLIENTINVOICE";
                                                 }
                                                 else {
                                                     if (e.getSource() == this.btnNoteActivate[12]) {
                                                         i = 12;
                                                         sequenceName = "SEQ_PICKLIST";
                                                     }
                                                     else {
                                                         if (e.getSource() == this.btnNoteActivate[13]) {
                                                             i = 13;
                                                             sequenceName = "SEQ_WEBORDER";
                                                         }
                                                         else {
                                                             
                                                             if (e.getSource() == this.btnNoteActivate[14]) {
                                                                 i = 14;
                                                                 sequenceName = "SEQ_WOREFERENCENUMBER";
                                                             }
                                                             else {
                                                                 if (e.getSource() == this.btnNoteActivate[15]) {
                                                                     i = 15;
                                                                     sequenceName = "SEQ_EXTPRINTINVOICES";
                                                                 }
                                                                 else {
                                                                     if (e.getSource() == this.btnNoteActivate[16]) {
                                                                         i = 16;
                                                                         sequenceName = "SEQ_SHIPMENTLIST";
                                                                     }
                                                                     else {
                                                                         if (e.getSource() == this.btnNoteActivate[17]) {
                                                                             i = 17;
                                                                             sequenceName = "SEQ_CLEANROOMBATCHNR";
                                                                         }
                                                                         else {
                                                                             JOptionPane.showMessageDialog(this,res.getString("msgFunctionality_not"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                                                                             return;
                                                                         }
                                                                     }
                                                                 }
                                                             }
                                                         }
                                                     }
                                                 }
                                             }
                                         }
                                     }
                                 }
                             }
                         }
                    }
                }
            }
        }
   }
    
    
   // check validity for Prefix, Total Length, Free Space
   if (this.notePrefixLength==0) {
     // With no prefix configured, any leftover prefix text is cleared before the row is read.
     txtNotePrefix[i].setText(null);
   }

   notePrefix = txtNotePrefix[i].getText();
   totalLength = txtNoteTotalLength[i].getValue();
   freeSpace = txtNoteFreeSpace[i].getValue();
   newValue = txtNoteNewValue[i].getValue();
   // Rejects total lengths of 20 or more; a long holds at most 19 decimal digits.
   if (totalLength >= 20) {
     JOptionPane.showMessageDialog(this,res.getString("msgLength_too_big_"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
     return;
   }

   // With a required prefix length, a missing prefix or one whose trimmed length is shorter is
   // rejected.
   if (this.notePrefixLength>0 && (notePrefix == null || notePrefix.trim().length() < this.notePrefixLength)) {
     JOptionPane.showMessageDialog(this,res.getString("msgPrefix_too_short_"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
     return;
   }
   
   // get the prefix as a number
   try {
     if (this.notePrefixLength>0) {
       prefixLength = notePrefix.length();
     }
     if (notePrefix != null && notePrefix.trim().length() > 0) {
       newMinimumNote = Long.parseLong(notePrefix);
     }
   } catch (NumberFormatException nfe) {
     JOptionPane.showMessageDialog(this,res.getString("msgWrong_prefix_format_"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
     return;
   }


   if (this.notePrefixLength>0 && prefixLength < notePrefixLength) {
     JOptionPane.showMessageDialog(this,res.getString("msgPrefix_too_short_"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
     return;
   }

   // Free digits after the prefix. With a required prefix at least 5 are needed: total 10 with
   // prefix "123" leaves 7 and passes, total 7 leaves 4 and is rejected.
   sufixLength = totalLength - notePrefix.length();
   if (sufixLength < 5 && this.notePrefixLength>0) {
     JOptionPane.showMessageDialog(this,res.getString("msgTotal_length_too"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
     return;
   }

   // A free space of 0 or less would give an empty range, so it is rejected.
   if (freeSpace <= 0) {
     JOptionPane.showMessageDialog(this,res.getString("msgFree_space_not"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
     return;
   }

   // The prefix value is kept to work out the largest number the prefix can reach.
   long maximumPossibleNote = newMinimumNote;
   // Lower bound is prefix times ten to the suffix length plus the new value, with 0 raised to 1.
   // Prefix "12", total 8, new value 500 gives 12000500; free space 100000 gives an upper bound of
   // 12100500.
   newMinimumNote = newMinimumNote * ((Double) Math.pow(10,sufixLength)).longValue() + newValue;
   if(newMinimumNote == 0)
       newMinimumNote = 1;
   newMaximumNote = newMinimumNote+freeSpace;
   // Largest number with this prefix: (12 + 1) * 10^6 - 1 = 12999999. The example passes; a free
   // space of 1000000 would give 13000500 and be rejected. With no suffix digits the limit stays
   // the prefix value, and a limit of 0 skips the check.
   if (sufixLength>0) {
     maximumPossibleNote = ((maximumPossibleNote+1)  * ((Double) Math.pow(10,sufixLength)).longValue())-1;
   }
   if ((maximumPossibleNote < newMaximumNote) && (maximumPossibleNote > 0)) {
     JOptionPane.showMessageDialog(this,res.getString("msgMaximum_possible_note") + " " + maximumPossibleNote + res.getString("msgbut_you_require") + " " +
                                                                 newMaximumNote +res.getString("msg_Please_change_your"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
     return;
   }
   // In modes 1 and 4 the unit is saved first through the parent dialog, and the activation stops
   // if that save fails. The form then switches to mode 2 and locks the code, since sequences now
   // depend on it.
   if (getMode() == 1 || getMode() == 4) {
      if (!((JDataEntryDialog)getParentDataEntryForm()).actionSaveDontClose()) {
          return;
      }
      getParentDataEntryForm().setMode(2);
      setMode(2);
      txtCode.setEnabled(false);
      
   } 
   BusinessUnit bu=null;
   String savedPrefix = null;
   byte savedLength = 0;
   try {
      bu = (BusinessUnit)getCurrentObject();
      // Copies only the activated row's prefix and length into the object; byteValue keeps the low
      // eight bits of the length, which holds every length under 20 that passed the check above.
      switch (i) {
        case 0:
          {
             bu.setPackNoteNumberPrefix(txtNotePrefix[0].getText());
             bu.setPackNoteNumberLength(Long.valueOf(txtNoteTotalLength[0].getValue()).byteValue());
             break;
          }
         case 1:
          {
             bu.setConsignmentNoteNumberPrefix(txtNotePrefix[1].getText());
             bu.setConsignmentNoteNumberLength(Long.valueOf(txtNoteTotalLength[1].getValue()).byteValue());
             break;
          }
          case 2:
          {
             bu.setWeighingTicketNumberPrefix(txtNotePrefix[2].getText());
             bu.setWeighingTicketNumberLength(Long.valueOf(txtNoteTotalLength[2].getValue()).byteValue());
             break;
          }
          case 3:
          {
             bu.setInvoiceNumberPrefix(txtNotePrefix[3].getText());
             bu.setInvoiceNumberLength(Long.valueOf(txtNoteTotalLength[3].getValue()).byteValue());
             break;
          }
          case 4:
          {
             bu.setStatementNumberPrefix(txtNotePrefix[4].getText());
             bu.setStatementNumberLength(Long.valueOf(txtNoteTotalLength[4].getValue()).byteValue());
             break;
          }
          case 5:
          {
             bu.setSoilTicketNumberPrefix(txtNotePrefix[5].getText());
             bu.setSoilTicketNumberLength(Long.valueOf(txtNoteTotalLength[5].getValue()).byteValue());
             break;
          }
          case 6:
          {
             bu.setRemitBatchNumberPrefix(txtNotePrefix[6].getText());
             bu.setRemitBatchNumberLength(Long.valueOf(txtNoteTotalLength[6].getValue()).byteValue());
             break;
          }
          case 7:
          {
             bu.setContactMgrNumberPrefix(txtNotePrefix[7].getText());
             bu.setContactMgrNumberLength(Long.valueOf(txtNoteTotalLength[7].getValue()).byteValue());
             break;
          }
          case 8:
          {
             bu.setWorkOrderNumberPrefix(txtNotePrefix[8].getText());
             bu.setWorkOrderNumberLength(Long.valueOf(txtNoteTotalLength[8].getValue()).byteValue());
             break;
          }
          case 9:
          {
             bu.setPurchaseOrderNumberPrefix(txtNotePrefix[9].getText());
             bu.setPurchaseOrderNumberLength(Long.valueOf(txtNoteTotalLength[9].getValue()).byteValue());
             break;
          }
          case 10:
          {
             bu.setClientDelNoteNumberPrefix(txtNotePrefix[10].getText());
             bu.setClientDelNoteNumberLength(Long.valueOf(txtNoteTotalLength[10].getValue()).byteValue());
             break;
          }
          case 11:
          {
             bu.setClientInvoiceNumberPrefix(txtNotePrefix[11].getText());
             bu.setClientInvoiceNumberLength(Long.valueOf(txtNoteTotalLength[11].getValue()).byteValue());
             break;
          }
          case 12:
          {
             bu.setPickListNumberPrefix(txtNotePrefix[12].getText());
             bu.setPickListNumberLength(Long.valueOf(txtNoteTotalLength[12].getValue()).byteValue());
             break;
          }
          case 13:
          {
             bu.setWebOrderNumberPrefix(txtNotePrefix[13].getText());
             bu.setWebOrderNumberLength(Long.valueOf(txtNoteTotalLength[13].getValue()).byteValue());
             break;
          }
          case 14:
          {
             bu.setWorkOrderReferencePrefix(txtNotePrefix[14].getText());
             bu.setWorkOrderReferenceLength(Long.valueOf(txtNoteTotalLength[14].getValue()).byteValue());
             break;
          }
          case 15:
          {
             bu.setExtInvoicesNumberPrefix(txtNotePrefix[15].getText());
             bu.setExtInvoicesNumberLength(Long.valueOf(txtNoteTotalLength[15].getValue()).byteValue());
             break;
          }
          case 16:
          {
             bu.setShipmentListNumberPrefix(txtNotePrefix[16].getText());
             bu.setShipmentListNumberLength(Long.valueOf(txtNoteTotalLength[16].getValue()).byteValue());
             break;
          }
          case 17:
          {
             bu.setCleanroomBatchNumberPrefix(txtNotePrefix[17].getText());
             bu.setCleanroomBatchNumberLength(Long.valueOf(txtNoteTotalLength[17].getValue()).byteValue());
             break;
          }
          default:
             break;
       
       }
       // The server creates the sequence and updates the unit in one call. A unique-constraint
       // failure shows the server's message and stops; on success the next number shows the new
       // lower bound, the new value and button are reset, and the form is marked unchanged because
       // the unit was just stored.
       if (validateObject()) { // the object is valid, we can create the sequence; first update also the object
           try {
             ProxyAppServer.getInstance().getPlantMgr().createSequenceAndUpdateBU(sequenceName,this.newMinimumNote, this.newMaximumNote,bu);
              if (txtCode.isEnabled()) {
                  txtCode.setEnabled(false);
              }
           } catch (UniqueConstrainedException uq) {
             JOptionPane.showMessageDialog(this,res.getString("msgCantCreateSeqBU") + "\n"+uq.getOriginalMessage(),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
             return;
           }
           this.txtNoteNextNo[i].setText(String.valueOf(newMinimumNote));
           this.txtNoteNewValue[i].setValue(0l);
           this.btnNoteActivate[i].setEnabled(false);
           setSomethingChanged(false);
       }
       return;
   } catch (Exception ex) {
      // Any other failure, including one from validateObject or the save, is reported in a dialog
      // and the activation ends.
      ExceptionHandler.handleWithDialog(ex, res.getString("msgCantCreateSeqBU"),getParentFrame());
      return;
     
   }

  }

 /**
  * Checks run in order, each showing its own message and returning false on the first failure; if
  * all pass, the superclass's validation decides. btn_ActivateNewValue calls this too before
  * creating a sequence.
  */
 @Override  
  protected boolean validateObject() {
  // The laundry code must have exactly four characters with no space: "AB12" passes, "AB 2" and
  // "AB1" fail.
  if(useProteus){
      String proteusLaundryCode = txtProteusLaundryCode.getText();
      if(proteusLaundryCode.length() != 4){
          JOptionPane.showMessageDialog(this, res.getString("msgIllegalLaundryCode"));
          return false;
      }
      for(int i=0; i< proteusLaundryCode.length();i++){
          if(proteusLaundryCode.charAt(i)== ' '){
              JOptionPane.showMessageDialog(this, res.getString("msgIllegalLaundryCode"));
              return false;
          }
      }
  }
  
  // A servicing unit with no delivery business units is only a warning; OK continues and cancel
  // stops validation.
  if(this.hasORS && this.cbORServicingBU.isSelected() && (deliveryBU.getTableModel().getDataArray()==null || deliveryBU.getTableModel().getDataArray().size()==0) &&
      JOptionPane.showConfirmDialog(this, res.getString("msgThereAreNoDeliverBU"), res.getString("msgWarning"), JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION){
      return false;
  }
    if(this.hasCreditCardSettings && this.sysuserAthorised && this.txtMerchantId.getValue()<=0) {
        JOptionPane.showMessageDialog(this, res.getString("msgMerchantIdShouldBeFilled"));
        return false;
    }
  // Each non-empty address must be valid after trimming; an empty field passes this check.
  if(this.hasORS && this.cbORServicingBU.isSelected() && this.hasImportUsedORPacks) {
      if(txtSendingEmail.getText()!=null && txtSendingEmail.getText().length()>0 && !ABSUtil.isValidEmail(txtSendingEmail.getText().trim())  ||
         txtRecipientEmailWithErr.getText()!=null&& txtRecipientEmailWithErr.getText().length()>0 && !ABSUtil.isValidEmail(txtRecipientEmailWithErr.getText().trim()) ||         
         txtRecipientEmailWithoutErr.getText()!=null && txtRecipientEmailWithoutErr.getText().length()>0 &&  !ABSUtil.isValidEmail(txtRecipientEmailWithoutErr.getText().trim())){ 
          JOptionPane.showMessageDialog(this, res.getString("errorEmailMessage"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE );
          return false;
      }
  }
  if (hasFlexFields) {
      boolean isValidateObject = jFlexComp.validateObject();
      if (isValidateObject == false) {
          return false;
      }
  }
  
  // A non-empty template path must end in pdf, ignoring case, so "invoice.PDF" passes and
  // "invoice.docx" fails.
  if(txtPdfEmailTemplateDocument.getText()!=null && !txtPdfEmailTemplateDocument.getText().isEmpty()&&!txtPdfEmailTemplateDocument.getText().toLowerCase().endsWith("pdf")) {
      JOptionPane.showMessageDialog(this, res.getString("errorWrongPDFTemplate"),res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
  }
  
  // Taking the stored close date as the last day of some month, a new date must lie from the last
  // day of the month before it up to the stored date and must itself fall on a month's last day,
  // so only those two month ends pass. With no stored date, today is the reference.
  if(isVisibleInvoicePeriodCloseDate  && dfInvoicePeriodCloseDate.getSQLDate()!=null) {
        LocalDate newDate = dfInvoicePeriodCloseDate.getSQLDate().toLocalDate();
        
      if(prevInvoiceCloseDate != null) {
            LocalDate monthBack = prevInvoiceCloseDate.minusMonths(1);
            monthBack = monthBack.withDayOfMonth(monthBack.lengthOfMonth());

            if(newDate.isBefore(monthBack)) {
                JOptionPane.showMessageDialog(this, res.getString("errorYouAreNotAllowedToChangeTheDateFutherBackThan") + " " + monthBack, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (newDate.isAfter(prevInvoiceCloseDate)) {
                JOptionPane.showMessageDialog(this, res.getString("errorDateCanBeChangedOnlyToPrevMonth"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
      
      if(newDate.getDayOfMonth() != newDate.lengthOfMonth()) {          
          JOptionPane.showMessageDialog(this, res.getString("errorInvoicePeriodCloseDateShoudBeTheLastDateOfTheMonth"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
          return false;
      }
      
      // When the server reports a minimum cut-off date above 0, the new date may not be after it.
      // It also may not fall before the last day of the month preceding
      // lastDayOfTheMonthBeforeOrIncluding(cut-off). A server error here is reported and these two
      // checks are skipped.
      try {
          long minCutOffDateLong = ProxyAppServer.getInstance().getBillingMgr().getMinimumCutOffDateForCurrentBusinessUnit();
          if(minCutOffDateLong > 0) {
              LocalDate minCutOffDate = ABSUtil.fromLongToDate(minCutOffDateLong).toLocalDate();
            
              LocalDate lastDayOfMonth = ABSUtil.lastDayOfTheMonthBeforeOrIncluding(minCutOffDate);
              
              if(newDate.isAfter(minCutOffDate)) {
                  JOptionPane.showMessageDialog(this,res.getString("errorThereAreStillCustomersNotInvoiced"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                  return false;
              }
              
              LocalDate minDate = lastDayOfMonth.minusMonths(1);
              minDate = minDate.withDayOfMonth(minDate.lengthOfMonth());
              if(newDate.isBefore(minDate)) {
                  JOptionPane.showMessageDialog(this, res.getString("errorYouAreNotAllowedToChangeTheDateFutherBackThan") + " " + minDate, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                  return false;
              }
          }
      } catch (ServerArchipelException e) {
          ExceptionHandler.handle(e);
      }
  }

   
    return super.validateObject();
  }

  /**
   * Reacts to edits in the sequence rows and marks the form changed for other edits. A change to a
   * row's length or prefix resizes its new value field to the free digits, or disables it when
   * none remain, and resets the value to 0.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    for (int i = 0; i < noSequences; i++) {
      if (evt.getSource() == txtNoteTotalLength[i] || evt.getSource() == txtNotePrefix[i]) {
        int NextNoteLength = (int)(txtNoteTotalLength[i].getValue() - txtNotePrefix[i].getText().length());
        if (NextNoteLength <=0) {
          txtNoteNewValue[i].setEnabled(false);
        }
        else {
          txtNoteNewValue[i].setNoOfChars(NextNoteLength );
          txtNoteNewValue[i].setEnabled(true);
          txtNoteNewValue[i].setValue(0l);
        }
      }
      // Any edit to a row's four editable fields enables its Activate button at access level 0,
      // with row 11 also needing PWBBASIS and FAKT on the loaded plant. The method then returns,
      // so sequence edits never mark the form as changed.
      if (evt.getSource() == txtNotePrefix[i] || evt.getSource() == txtNoteTotalLength[i]  || evt.getSource() == txtNoteFreeSpace[i] || evt.getSource() ==  txtNoteNewValue[i]) {

        if (i==11){
            btnNoteActivate[i].setEnabled(getAccessLevel() == 0 && usePwbC && useFaktC);
        } else {
        btnNoteActivate[i].setEnabled(getAccessLevel() == 0);
        }
        return;
      }
    }
    // Other events count as changes only for the text, selectedItem and tableModel properties.
    if (evt.getPropertyName().equals("text") ||evt.getPropertyName().equals("selectedItem") || evt.getPropertyName().equals("tableModel")) {
      setSomethingChanged(true);
    }
  }
  
  /**
   * Checking selects radio value 1 and makes category and follow-up user enabled and required.
   * Clearing sets value 0, which mapScreenToObject stores, and disables, unrequires and empties
   * both combos.
   */
  protected void actioncbCreateContactCOGSelected() {
    if (this.cbCreateContactCOG.isSelected()) {
      this.rbSelect.setEnabled(true);
      rbSelect.setSelectedValue(1);
      cmbContactCategory.setEnabled(true);
      cmbContactCategory.setNotNull(true);
      cmbFollowUpUser.setEnabled(true);
      cmbFollowUpUser.setNotNull(true);
    } else {
      this.rbSelect.setEnabled(false);
      rbSelect.setSelectedValue(0);
      cmbContactCategory.setEnabled(false);
      cmbContactCategory.setNotNull(false);
      cmbContactCategory.setSelectedNullItem();
      cmbFollowUpUser.setEnabled(false);
      cmbFollowUpUser.setNotNull(false);
      cmbFollowUpUser.setSelectedNullItem();
    }
  }  
  
  /**
   * Opens a new password dialog each time, bound to the current business unit; any error is shown
   * in a dialog with the exception text.
   */
  protected void actionChangePassword() {
    try {
      if (this.changeSFTPPasswordDialog!=null) {
        this.changeSFTPPasswordDialog = null;        
      }
      PersistentObject po = getCurrentObject();
      BusinessUnit bu = (BusinessUnit)po;
      this.changeSFTPPasswordDialog = new ChangeSFTPPasswordDlg(getParentFrame(), bu);
      this.changeSFTPPasswordDialog.setTitle(res.getString("btn_ChangePassword"));
      this.changeSFTPPasswordDialog.setVisible(true);
    }catch (Exception ex) {
      ExceptionHandler.handleWithDialog(ex,ex.toString(),getParentFrame());
    }
  }
  
  /**
   * Any server failure counts as no legal entity, which keeps the combo off the layout and its
   * value out of the object.
   */
  private boolean existsLegalEntity() {
    try {
      return ProxyAppServer.getInstance().getBillingMgr().existsLegalEntity();      
    } catch (Exception ex) {
      return false;
    }
  }
  

}
