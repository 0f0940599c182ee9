package obvatia.forms.product;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSLegacyCodeTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JProduct extends JABSPresentationObject {

    transient ABSResourceBundle res;
    protected javax.swing.JLabel lblCode;
    protected javax.swing.JLabel lblDescription;
    protected JABSDescriptionField txtDescription;
    private javax.swing.JLabel lblLegacyCode;
    private JABSLegacyCodeTextField txtLegacyCode;
    public JABSProductSearchField srfProduct;
    private javax.swing.JLabel lblEANNumber;
    private JABSRedisplayField txtILNNumber;
    private JABSStringTextField dfEANNumber;
    protected JABSRedisplayField dfCheckDigit;
    private JABSCheckBox cbActive;
    private transient MyCBListener cbListener;
    private boolean isAUTOREPLACEMENT_PERC_UsedAsDefault;
    private float autoReplacementPerc;
    private boolean isMIN_TURNAROUND_PERC_UsedAsDefault;

    private boolean isSoilCountLinen;
    private boolean isKeepLinnenStock;
    private boolean isKeepGarmentStock;
    private boolean isKeepDispStock;
    private float minTurnAroundPerc;
    private boolean isProduct;

    private boolean useInvoiceColumn;
    private boolean settlementActive;
    private int putUpType;

    public boolean isChargeLossForPoolDefault;
    public boolean chargeLossForPool;

    private transient MyItemListener myItemListener;
    private transient MyActionListener myActionListener;
    private boolean hasEdiFakt;
    private boolean useTurnoverGroups;
    private boolean taxDefinitionEU;
    
    private class MyKeyAdapter extends java.awt.event.KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            // on Enter or Tab in insert mode, copy the short description
            // into the long description fields
            if ((e.getKeyCode() == KeyEvent.VK_ENTER) && (getMode() == 1) && (txtDescription.isFilled())) {
                txtLongDescription.setText(txtDescription.getText());
                txtLongDescriptionR.setText(txtDescription.getText());
            }
            if ((e.getKeyCode() == KeyEvent.VK_TAB) && (getMode() == 1) && (txtDescription.isFilled())) {
                txtLongDescription.setText(txtDescription.getText());
                txtLongDescriptionR.setText(txtDescription.getText());
            }
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }
    }

    boolean useMicross;
    int settingLegacyCode;
    
    protected boolean hasWashRoom;
    private boolean hasORS;
    private int orPackSterile;
    private boolean isORPACKSTERILE_UsedAsDefault;


    private boolean allowPacksAsContents;
    private int productSortGroupSS;

    private int useTreatmentCheck;
    private int useResValuePerProd;
    private int noOfWashesNoCheckpoint;

    private boolean isConfirmProductOnPdaDefault;
    private boolean confirmProductOnPda;
    private int erpProductIntegration;
    private int packWeightCalculation;
    private int ssVolumeUnitPack;
    private int svProductTransportArticles;

    @Override
    protected void initialize() {
        System.currentTimeMillis();
        myItemListener = new MyItemListener();
        myActionListener = new MyActionListener();
        cbListener = new MyCBListener();
        // Every label text on this form is looked up in the Product_Res bundle.
        res = ABSResourceBundle.getBundle("Product_Res");
        DataEntryFormIC defIC = getParentDataEntryForm();
        // isProduct comes from the parent form only when that parent is a ProductDialog or a
        // ProductForm. For any other parent it keeps its default of false.
        if (defIC instanceof ProductDialog) {
            isProduct = ((ProductDialog) defIC).isProduct();
        }
        if (defIC instanceof ProductForm) {
            isProduct = ((ProductForm) defIC).isProduct();
        }
        // Each "UsedAsDefault" flag is read next to its setting value, so the form can tell a
        // global default apart from a value set for one product.
        isAUTOREPLACEMENT_PERC_UsedAsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("AUTOREPLACEMENT_PERC");  
        isChargeLossForPoolDefault=ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSFORPOOL");
        autoReplacementPerc = ProxyAppServer.getInstance().getFloatSettingValue("AUTOREPLACEMENT_PERC");
        isMIN_TURNAROUND_PERC_UsedAsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("MIN_TURNAROUND_PERC");
        isSoilCountLinen = ProxyAppServer.getInstance().getBooleanSettingValue("SOILCOUNT_LINEN");
        isKeepLinnenStock = ProxyAppServer.getInstance().getBooleanSettingValue("KEEP_LINEN_STOCK");
        isKeepGarmentStock = ProxyAppServer.getInstance().getBooleanSettingValue("KEEP_GARMENT_STOCK");
        isKeepDispStock = ProxyAppServer.getInstance().getBooleanSettingValue("KEEP_DISP_STOCK");
        minTurnAroundPerc = ProxyAppServer.getInstance().getFloatSettingValue("MIN_TURNAROUND_PERC");
        useInvoiceColumn = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION2");
        settlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
        putUpType = ProxyAppServer.getInstance().getIntegerSettingValue("PUTUPTYPE");
        useTurnoverGroups = ProxyAppServer.getInstance().getBooleanSettingValue("USETURNOVERGROUP");
        // TAXDEFINITION counts as EU only when the stored value is exactly "EU"; the comparison is
        // case-sensitive, so any other value, including "eu", leaves taxDefinitionEU false.
        taxDefinitionEU = ProxyAppServer.getInstance().getStringSettingValue("TAXDEFINITION").equals("EU");   
        orPackSterile=ProxyAppServer.getInstance().getIntegerSettingValue("ORPACKSTERILE");
        isORPACKSTERILE_UsedAsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("ORPACKSTERILE");
        allowPacksAsContents=ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWPACKSASCONTENTS");
        useTreatmentCheck=ProxyAppServer.getInstance().getIntegerSettingValue("USETREATMENTCHECK");
        useResValuePerProd=ProxyAppServer.getInstance().getIntegerSettingValue("DEFRESVALUEPERPRODUCT");
        productSortGroupSS=ProxyAppServer.getInstance().getIntegerSettingValue("PRODUCTSORTGROUP");
        noOfWashesNoCheckpoint=ProxyAppServer.getInstance().getIntegerSettingValue("NOOFWASHESNOCHECKPOINT");
        chargeLossForPool=ProxyAppServer.getInstance().getBooleanSettingValue("CHARGELOSSFORPOOL");
        isConfirmProductOnPdaDefault=ProxyAppServer.getInstance().isSettingUsedAsDefault("CONFIRMPRODUCTONPDA");
        confirmProductOnPda=ProxyAppServer.getInstance().getBooleanSettingValue("CONFIRMPRODUCTONPDA");
        erpProductIntegration=ProxyAppServer.getInstance().getIntegerSettingValue("ERPPRODUCTINTEGRATION");
        packWeightCalculation=ProxyAppServer.getInstance().getIntegerSettingValue("PACKWEIGHTCALCULATION");
        ssVolumeUnitPack=ProxyAppServer.getInstance().getIntegerSettingValue("VOLUMEUNITPACK");
        svProductTransportArticles=ProxyAppServer.getInstance().getIntegerSettingValue("PRODUCTTRANSPORTARTICLES");
        
       
        loadModulesInfo();
        try {
            // If the module lookup throws, the error is reported and useMicross keeps its default
            // of false.
            useMicross = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "MICROSS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        // Unlike the MICROSS check, a failure here is not reported. Washroom support is simply
        // treated as absent.
        try {
            hasWashRoom = ProxyAppServer.getInstance().hasModule(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "WASHROOM");
        } catch (Exception e) {
            hasWashRoom = false;
        }
        try {
            // As with the washroom check, a failed lookup here quietly means the module is absent.
            hasORS = ProxyAppServer.getInstance().hasModule(
                ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                "ORS");
            } catch (Exception e) {
                hasORS = false;
            }
        Thread t1Thread = new Thread() {
            @Override
            public void run() {
            }
        };
        t1Thread.start();
        // initializeHeader reads erpProductIntegration and hasEdiFakt, and the later initialize
        // methods may read other settings, so every setting and module lookup above must finish
        // before this call.
        initializeHeader();
        Thread t2Thread = new Thread() {
            @Override
            public void run() {
            }
        };
        t2Thread.start();

        initializeLogistics();
        initializeFinishingMethod();
        initializeProductCatalog();
        initializeWashingProcess();
        initializeSizes();
        initializePack();
        initializeForeignDescriptions();
        initializeRemark();
        initializeRemarkForWeb();
        // The special tab is built only when showSpecialTab() allows it, so code that uses its
        // fields must not assume they exist.
        if (showSpecialTab()) {
            initializeSpecial();
        }
        initializeFlexFields();
        // This is reached only after every tab has been initialized, so both threads run alongside
        // the tab setup and are waited for at the end.
        try {
            t2Thread.join();
            t1Thread.join();
        } catch (InterruptedException e) {
        }
    }
    
    protected void initializeHeader() {
        lblCode = new javax.swing.JLabel();
        lblCode.setText(res.getString("lblCode_Text")); 
        srfProduct = new JABSProductSearchField() ;
        srfProduct.setDisplayOneColumn(true); 
        // The code field holds up to 12 characters, the same as the legacy code field.
        srfProduct.setNoOfChars(12);  
        // The product code is required, so the form cannot be saved without it.
        srfProduct.setNotNull(true);
        // Products are not filtered by the current business unit, so codes from every unit can be
        // searched.
        srfProduct.setFilterForBusinessUnit(false);
        // Merchandise types 1 to 5 are all allowed in the search.
        srfProduct.setAllowedTypesOfMerchandize(1, 3, 2, 4, 5);
        srfProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        srfProduct.setMaximumSize(ABSGridBagPanel.MEDIUM_FIELD);
        srfProduct.setMinimumSize(ABSGridBagPanel.MEDIUM_FIELD);
        srfProduct.getEditor().getEditorComponent().addFocusListener(new java.awt.event.FocusAdapter() { 
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
            }
        });
        // Codes are entered in upper case.
        srfProduct.setUppercase(true); 
        lblCode.setLabelFor(srfProduct);
        // The same resource text is used for the visible label and the accessible name, so screen
        // readers announce the same label.
        srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblCode_Text")); 
        lblDescription = new javax.swing.JLabel();  
        lblDescription.setText(res.getString("lblDescription_Text")); 
        txtDescription = new JABSDescriptionField();
        txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtDescription.addKeyListener(new MyKeyAdapter());
        txtDescription.addFocusListener(new java.awt.event.FocusAdapter() { 
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                // All the text is selected on focus, so typing replaces the old description
                // instead of adding to it.
                txtDescription.selectAll();
            }
        });
        lblDescription.setLabelFor(txtDescription);
        // The description is limited to 30 characters.
        txtDescription.setNoOfChars(30);
        lblLegacyCode=new  javax.swing.JLabel();
        txtLegacyCode=new JABSLegacyCodeTextField(lblLegacyCode);
        txtLegacyCode.setNoOfChars(12);
        try {
            // A NullPointerException while reading LEGACY_CODE is handled as the value 1, which
            // hides the legacy code fields below.
            settingLegacyCode=ProxyAppServer.getInstance().getIntegerSettingValue("LEGACY_CODE");
        } catch (NullPointerException e) {
            settingLegacyCode=1;
        }
        // A LEGACY_CODE value of 1 hides both the legacy code label and the field. Any other value
        // leaves them visible.
        if (settingLegacyCode == 1) {
            lblLegacyCode.setVisible(false);
            txtLegacyCode.setVisible(false);
        }
        cbActive = new JABSCheckBox(res.getString("cbActive")); 
        lblEANNumber = new javax.swing.JLabel();
        lblEANNumber.setText(res.getString("lblEAN")); 
        txtILNNumber = new JABSRedisplayField();
        txtILNNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        dfEANNumber = new JABSStringTextField();
        // The EAN field is capped at 5 characters only when ERP product integration is 0.
        // Otherwise no length limit is set here.
        if (erpProductIntegration == 0) {
            dfEANNumber.setNoOfChars(5);
        }
        // Only digits are accepted, whatever length limit applies.
        dfEANNumber.setAllowOnlyDigits(true);
        dfEANNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // The document listener is added only when hasEdiFakt is already true at this point, so it
        // must be set before initializeHeader runs.
        if (hasEdiFakt) {
            dfEANNumber.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                }
                @Override
                public void removeUpdate(DocumentEvent e) {
                }
                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        lblEANNumber.setLabelFor(dfEANNumber);
        dfCheckDigit = new JABSRedisplayField();
        // The check digit field takes the width left between the short field and the narrower
        // short field, minus a 2 pixel gap. For example, widths of 100 and 60 give 38. The height
        // matches the short field.
        int width = (int) (ABSGridBagPanel.SHORT_FIELD.getWidth() - ABSGridBagPanel.SHORT_2_FIELD.getWidth() - 2.0);
        int heigth = (int) (ABSGridBagPanel.SHORT_FIELD.getHeight());
        dfCheckDigit.setPreferredSize(new Dimension(width, heigth));
    }

}
