package obvatia.forms.delivery;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JOptionPane;

// The delivery note form. The code below loads the system settings and module flags
// from the server into the form's fields, and holds a helper that handles the
// business unit combo box when it still needs a value.
public class JDeliveryNote extends JABSPresentationObject implements  ActionListener, IScanListener, ABSProcessListener {

    transient ABSResourceBundle res;
    private int noOfDecimals;
    private boolean correction;

    private String weightUnit;

    private Status cancelStatus;
    private Status inProgressStatus;

    String companyShortName;
    boolean usePointOfSale;
    boolean hasOrderBasedSorting;
    String customerCode;
    boolean containerCompletnessModule;

    int isExtendedRemark;
    boolean isBDE;
    boolean settingOrderedQtyEditable;
    boolean isDFD;
    boolean isBUB;
    private boolean showDelVar;
    boolean hasRouteAssistent;
    boolean hasRouteAssistentEU;
    boolean hasORS;
    private int allowOverDeliveryMultiRead;
    private boolean hasExportDelNoteInfo;
    private boolean hasLCTTransactions;
    private boolean isRouteObligated;
    private Employee systemUserEmployee;
    private boolean hasDirectInvoiceAllServices;
    private boolean hasInternalCalc;
    private  int allowDeliveryBeforeCutOff;
    private boolean isSettlementActive = false;
    private boolean hasTradeModule;
    /**
     * The default "0" stays if the setting read fails.
     */
    private String containerTypeUniqueLabelSS = "0";
    boolean hasBagTags;
    boolean containerModule = false;
    boolean containerRecordingActive = false;
    private int finalizeDNwithoutLines;
    boolean hasBoxLabelsModule = false;
    private int ssAllowChangeFMForPool;
    private int ssPNScanNewProductSize;
    boolean hasCustomerPackingNote;
    private boolean isSMG;

    /**
     * Each setting and module flag is read in its own try block, so one failing server call does
     * not stop the rest from loading. Fields with an explicit default before the try keep it on
     * failure; the others keep whatever value they held before. Module checks use the plant of the
     * current business unit from ABSSettings, so that unit must be set before this runs.
     */
    private void initializeSystemSettingsAndModules() {

        // This default of 2 decimals applies only when the setting cannot be read.
        noOfDecimals = 2;
        try {
            noOfDecimals = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHTDECIMALSMANUALINPUT");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex, res.getString("msgError_getting"));
        }

        try {
            correction = ProxyAppServer.getInstance().getBooleanSettingValue("DELNOTEALLOWNEGATIVE");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex, res.getString("Error_getting"));
        }

        try {
            // Each of the three flags asks the server for the company short name again and
            // compares it to a fixed code without regard to case. If any call throws, the flags
            // not yet assigned keep their previous values, false on a fresh form.
            isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase((ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName()));
            isDFD = CustomerCode.DFD.getCode().equalsIgnoreCase((ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName()));
            isBUB = CustomerCode.BUB.getCode().equalsIgnoreCase((ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName()));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        settingOrderedQtyEditable = false;
        try {
            settingOrderedQtyEditable = ProxyAppServer.getInstance().getBooleanSettingValue("ORDEREDQTYEDITABLE");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        isExtendedRemark = 0;
        try {
            isExtendedRemark = (ProxyAppServer.getInstance().getIntegerSettingValue("EXTENDEDREMARK"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }
        hasRouteAssistent = false;
        try {
            // The flag is true if either module code is present for the plant; the second check is
            // skipped when the first is true.
            hasRouteAssistent = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT")
                    || ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasORS = false;
        try {
            hasORS = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasRouteAssistentEU = false;
        try {
            hasRouteAssistentEU = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTEU"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasInternalCalc = false;
        try {
            hasInternalCalc = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        // Both statuses are looked up with group "PN" and codes "40" and "20". A failure shows a
        // dialog rather than only logging, and leaves the field null, so later code that reads
        // cancelStatus or inProgressStatus must allow for that.
        try {
            cancelStatus = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "40");
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgError_getting_status"));
        }
        try {
            inProgressStatus = ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "20");
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgError_getting_status"));
        }

        // An empty name is set both before and after a failure, so companyShortName is never left
        // null by an exception here; it can still be null if the server returns null.
        companyShortName = "";
        try {

            companyShortName = ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName();

        } catch (Exception ex) {
            companyShortName = "";
            ExceptionHandler.handle(ex);
        }

        usePointOfSale = false;
        try {
            usePointOfSale = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasOrderBasedSorting = false;
        try {
            hasOrderBasedSorting = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORDERBASEDSORTING");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        try {
            this.customerCode = ProxyAppServer.getInstance().getCompanyShortName();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            allowOverDeliveryMultiRead = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWOVERDELIVMULTIREAD");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }


        try {
            hasExportDelNoteInfo = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTDELNOTEINFO");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            hasLCTTransactions = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LCTTRANSACTIONS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            systemUserEmployee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        // This is always false here; no setting is read for it.
        showDelVar = false;

        try {
            allowDeliveryBeforeCutOff = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWDELIVERYBEFORECUTOFF");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            isSettlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        hasTradeModule = false;
        try {
            hasTradeModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
        } catch (Exception ex) {
            hasTradeModule = false;
        }

        hasBagTags = false;
        try {
            hasBagTags = (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS"));
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        try {
            isRouteObligated = ProxyAppServer.getInstance().getBooleanSettingValue("ROUTEOBLIGATED");
        } catch (Exception e) {
            // Unlike the other lookups, this failure is only logged, and the flag is forced to
            // false so that routes are not required when the setting cannot be read.
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            isRouteObligated = false;
        }
        containerCompletnessModule = false;
        try {
            containerCompletnessModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNTCOMPLETENESS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            containerModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            containerRecordingActive = ProxyAppServer.getInstance().getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            weightUnit = ProxyAppServer.getInstance().getStringSettingValue("WEIGHTUNIT");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            finalizeDNwithoutLines = ProxyAppServer.getInstance().getIntegerSettingValue("FINALIZEDNWITHOUTLINES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // The point of sale, order based sorting and settlement values are read a second time
        // here. Each later read overwrites the earlier one, so these results are the ones that
        // remain.
        usePointOfSale = false;
        try {
            usePointOfSale = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        hasOrderBasedSorting = false;
        try {
            hasOrderBasedSorting = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORDERBASEDSORTING");
        } catch (Exception e1) {
            ExceptionHandler.handle(e1);
        }

        try {
            isSettlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            hasDirectInvoiceAllServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DIRECTINVOICEALLSERVICES");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        hasBoxLabelsModule = false;
        try {
            hasBoxLabelsModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BOXLABELS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            containerTypeUniqueLabelSS = ProxyAppServer.getInstance().getStringSettingValue("CONTAINERTYPEUNQBRCLABEL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            ssAllowChangeFMForPool = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHANGEFMFORPOOL");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            ssPNScanNewProductSize = ProxyAppServer.getInstance().getIntegerSettingValue("PNSCANNEWPRODUCTSIZE");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        hasCustomerPackingNote = false;
        try{
            hasCustomerPackingNote = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"CUSTOMERPACKINGNOTE");
         } catch (Exception e){
            ExceptionHandler.handle(e);
        }
        isSMG = false;
        try{
            // This local variable hides the customerCode field, so the field set earlier from
            // getCompanyShortName stays as it was; isSMG depends only on the database code and is
            // false when it is null or any other value.
            String customerCode = ProxyAppServer.getInstance().getDatabaseCode();
            if(customerCode!=null && customerCode.equals("SMG")){
                isSMG = true;
            }
         } catch (Exception ex){
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * This combo box holds the state that buCmbFillItActionListener needs: whether a value is
     * still required, and which unit to go back to.
     */
    class MyBusinessUnitComboBox extends BusinessUnitComboBox {

        boolean toFillIt=false;
        BusinessUnit previousValue = null;
    }

    /**
     * The event source must be a MyBusinessUnitComboBox, or the cast throws ClassCastException.
     */
    void buCmbFillItActionListener(ActionEvent e) {
        MyBusinessUnitComboBox buCmbSource = (MyBusinessUnitComboBox) e.getSource();
        // The flag is set elsewhere on the combo box; only when it is true does an action event
        // here reject the change, restore previousValue and clear the flag. Since the flag is
        // cleared, the setSelectedItem call, which may fire this listener again, just falls
        // through.
        if (buCmbSource.toFillIt) {
            JOptionPane.showMessageDialog(getParentFrame(),"BusinessUnit field should be filled!",res.getString("msgError"),JOptionPane.ERROR_MESSAGE);

            // This puts back the value held before the change; if previousValue is still null, the
            // box is set to no selection.
            buCmbSource.setSelectedItem(buCmbSource.previousValue);

              // Clearing the flag after restoring means one pending check is used up per dialog,
              // so the user is not shown the same error twice in a row.
              buCmbSource.toFillIt=false;
              buCmbSource.requestFocus();
        }
    }

}
