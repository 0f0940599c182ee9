package obvatia.forms.garment;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

public class JWearer extends JABSPresentationObject implements ABSProcessListener {

  ABSResourceBundle res;

  private int defaultWearerNr, defaultEmblemName, ssWearerNameDefinition;

  private int ssEmblemNameDefinition;
  boolean hasWearerGarmentsBudget;
  private boolean isDefaultValue, useBklInternet, useWearerWeb;





  // Loads the wearer and emblem settings and the module flags for the current plant.
  protected void jbInit() {
    // The bundle is loaded before the try because the catch block needs it for the error message.
    res= ABSResourceBundle.getBundle("Wearer_Res");

    try {
      defaultWearerNr = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTWEARERNR");
      defaultEmblemName = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTEMBLEMNAME");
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
}
