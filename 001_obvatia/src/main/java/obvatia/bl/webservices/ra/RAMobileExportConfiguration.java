/*
 * Builds the name and value pairs that the route assistant device reads as its configuration.
 * Almost every value comes from fields and getters inherited from RouteAssistantMobileBasicWS. The
 * three private add overloads turn each value into text: booleans become Y or N, ints become their
 * decimal text, and strings pass unchanged, null included. Java picks the overload from the
 * argument's static type, so changing a getter's return type changes how its value is written. The
 * only input that varies per call is raVersion, which decides one entry.
 */
package obvatia.bl.webservices.ra;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.RALogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ConfigurationDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * The configuration part of the route assistant: the modules and system settings of the plant
 * that steer the device, as name and value.
 */
public class RAMobileExportConfiguration extends RouteAssistantMobileBasicWS {

	/** Devices from this version on set the status of their downloaded routes themselves. */
	private static final double RA_VERSION_ROUTE_STATUS_BY_DEVICE = 400.0;

	public RAMobileExportConfiguration(Session session, Plant plant, RALogFile raLog) throws ServerArchipelException {
		super(session, plant, raLog);
	}

	/**
	 * The configuration of the plant for the mobile user, from the modules and system settings read
	 * when this object was made (booleans as Y or N).
	 */
	public List<ConfigurationDTO> exportConfigurationInfoForMobileUser(Transaction trans, double raVersion) throws ServerArchipelException {
		// Entries follow the order of the add calls. Nothing checks for a repeated name, so adding
		// a name twice sends two entries.
		List<ConfigurationDTO> config = new ArrayList<ConfigurationDTO>();

		// Without a plant, PLANTCODE is still sent, with a null value, rather than left out.
		add(config, "PLANTCODE", plant != null ? plant.getCode() : null);
		add(config, "LAUNDRYCODE", getLaundryCode());

		// modules
		add(config, "ROUTEASSISTANTCONTRACT", hasModuleContract());
		add(config, "CONTACTMANAGER", getContactManager());
		add(config, "WISBASIS", getWISBasisModule());
		add(config, "RAS", getRASModule());
		add(config, "ROUTEASSISTANTNAVIGATION", getModuleNav());
		add(config, "BKLBASIS", hasBKLModuleActive);
		add(config, "KNT", hasKNTModuleActive);
		add(config, "ROUTEASSISTANTANDROID", hasRAAndroidModule);
		add(config, "ROUTEASSISTANTGARMENT", hasRAGarmentModule());
		add(config, "ROUTEASSISTANTCONTAINER", hasRAContainerModule());
		add(config, "ROUTEASSISTANTSOILSCAN", hasSoilScanModule());
		add(config, "RELIEFDRIVER", hasReliefDriver());
		add(config, "UHFREADER", hasUhfReaderModule());

		// system settings
		add(config, "PDASYNCINTERVAL", getSyncTimer());
		add(config, "PDAAUTOSYNCSTOP", getAutoSyncStop());
		add(config, "PDAAUTOSYNCROUTE", getAutoSyncRoute());
		add(config, "PDAGARMENTORDER", getGarmentOrdering());
		add(config, "PDAVOICERECORDING", getVoiceRecording());
		add(config, "DEFAULTWEARERNR", getDefaultWearerNr());
		add(config, "PDAEDITDELIVERQTY", getEditDelQty());
		add(config, "SOILCOUNTINSTREVENEXCH", isSOILCOUNTINSTREVENEXCH);
		add(config, "EXPORTCHARSET", charsetName);
		add(config, "ARAGINGMETHOD", aragingmethod);
		// billingMethod is read at fixed positions 0 to 3. It must hold at least four elements, or
		// this line throws ArrayIndexOutOfBoundsException.
		add(config, "BILL1FLATRATEDRENT", billingMethod[0]);
		add(config, "BILL2RENTBASEDONMIN", billingMethod[1]);
		add(config, "BILL3CIRCULATINGINV", billingMethod[2]);
		add(config, "BILL4PIECERENTONLY", billingMethod[3]);
		add(config, "SETTLEMENTADJDELIVERQTY", getSettlementAdjDelQty());
		add(config, "SETTLEMENTACTIVE", getSettlementActive());
		add(config, "WEARERINVENTPRICE", getWearerinvprice());
		add(config, "PDAINVOICEADJUST", getAllowInvoiceAdjust());
		add(config, "STOPORDERCHANGE", getStopOrderChange());
		add(config, "PDADELIVERPICKUP", getPDADelPickUp());
		add(config, "PDAALLOWQUITCONTRACT", getQuitContract());
		add(config, "PDAALLOWTEMPSTOP", getTempStop());
		add(config, "PDAPRODUCTSELECT", getProductSelect());
		add(config, "SOILCOUNTLOSS", getSoilCountLoss());
		// The percentage is turned into text with String.valueOf before it is added, so the String
		// overload takes it whatever numeric type the getter returns.
		add(config, "SOILDEVIATIONPERCENTAGE", String.valueOf(getSoilDeviationPercentage()));
		add(config, "PDASETTINGSPASSWORD", getPdaSettingsPassword());
		add(config, "SHOWREMEMBERMECREDENTIALS", getShowRememberMeCredentials());
		add(config, "RASCANTRANSPORTITEMS", getUnloadActive());
		add(config, "SCANCONTAINERACTIVE", getScanContanerActive());
		add(config, "CONTAINERRECORDINGACTIVE", containerRecordingActive);
		add(config, "USEROUTECHECKINSCREEN", useRouteCheckInScreen);
		add(config, "MAXWEARERSPDA", maxWearersPDA);
		add(config, "ACTIVATEREPLACEMENTFLAG", settingActivateReplacementFlag);
		add(config, "LOCKERNUMBERNUMERIC", getLockerNumberNumeric());
		add(config, "PDANOSIGNATUREBUTTON", getPDANoSignatureButton());
		add(config, "CAPTUREGPSLOCATION", getCaptureGPS());
		add(config, "GOOGLEMAPSNAVIGATION", getGoogleMapsNagivation());
		add(config, "WEEKSWARNLOSSCHARGE", getWeeksWarnLossCharge());
		// TAXDEFINITION is the text US when taxDefinitionUS is set and an empty text otherwise,
		// not Y or N.
		add(config, "TAXDEFINITION", taxDefinitionUS ? "US" : "");
		add(config, "PDASELECTDRIVINGDATE", isSelectDrivingDate());
		add(config, "RASHOWWORKORDERS", isShowWorkOrders());
		add(config, "RASHOWWOFORLASTXDAYS", getShowWoForLastXDays());
		add(config, "DEBUG_LEVEL", debugLevel);

		// older devices leave the route status to the download (see downloadAllData)
		add(config, "ROUTESTATUSBYDEVICE", raVersion >= RA_VERSION_ROUTE_STATUS_BY_DEVICE);

		// The count in the log is the number of entries added, null values included.
		writeMessage("Configuration: " + config.size() + " entries for RA version " + raVersion, 2);
		return config;
	}

	/**
	 * A null value becomes an entry with a null value; it is not dropped.
	 */
	private static void add(List<ConfigurationDTO> config, String name, String value) {
		config.add(new ConfigurationDTO(name, value));
	}

	/**
	 * Booleans go out as single letters: Y for true and N for false.
	 */
	private static void add(List<ConfigurationDTO> config, String name, boolean value) {
		config.add(new ConfigurationDTO(name, value ? "Y" : "N"));
	}

	/**
	 * An int becomes its decimal text; for example, 30 gives "30" and -1 gives "-1".
	 */
	private static void add(List<ConfigurationDTO> config, String name, int value) {
		config.add(new ConfigurationDTO(name, String.valueOf(value)));
	}

}
