/*
 * Reads from the application server, on first use, whether the plant of the current business unit
 * has the ERP integration module and what the ERP customer integration setting is. Both values are
 * kept in one shared instance for the rest of the client's life, and isAllowingAdd combines them.
 */
package obvatia.forms.customer;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

/**
 * The ERP integration settings of the customer screens, read once per client: whether the plant
 * has the ERPINTEGRATION module and the ERPCUSTOMERINTEGRATION system setting. With the module,
 * customers come from the ERP side and may be added here only when the setting is 1.
 */
public class ErpSettings {

    private static ErpSettings instance;

    private boolean erpIntegrationModule;
    private int erpCustomerIntegrationSysSetting;

    private ErpSettings() {
        // Each read has its own try, so a failure of the first still lets the second run. A failed
        // read is reported and leaves its default, false or 0.
        try {
            erpIntegrationModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
                    "ERPINTEGRATION");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        try {
            erpCustomerIntegrationSysSetting = ProxyAppServer.getInstance().getIntegerSettingValue("ERPCUSTOMERINTEGRATION");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Synchronized so two threads asking at the same moment cannot build two instances and read
     * the server twice.
     */
    public static synchronized ErpSettings getInstance() {
        if (instance == null) {
            instance = new ErpSettings();
        }
        return instance;
    }

    public boolean hasErpIntegrationModule() {
        return erpIntegrationModule;
    }

    public int getErpCustomerIntegrationSysSetting() {
        return erpCustomerIntegrationSysSetting;
    }

    /** Whether customers may be added in the client. */
    public boolean isAllowingAdd() {
        // Without the module, adding is always allowed; with it, only when the setting is 1, so
        // module plus setting 2 gives false. A failed module read leaves false, which also allows
        // adding.
        return !erpIntegrationModule || erpCustomerIntegrationSysSetting == 1;
    }
}
