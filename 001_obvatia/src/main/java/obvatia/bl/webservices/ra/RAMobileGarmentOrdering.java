package obvatia.bl.webservices.ra;

import java.util.List;

import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * The garment ordering part of the route assistant: what the device needs to know of the garments
 * of the customers on its routes.
 */
public class RAMobileGarmentOrdering extends RouteAssistantMobileBasicWS {

	/** From this version on the device takes every garment ID of the routes, not only those in a wearer's inventory. */
	private static final double RA_VERSION_ALL_GARMENT_IDS = 400.0;

	public RAMobileGarmentOrdering(Session session, Plant plant, RALogFile raLog) throws ServerArchipelException {
		super(session, plant, raLog);
	}

	/**
	 * The garment ID codes of the customers of the route controls: for older devices those in the
	 * inventory of a wearer, for newer ones all of them.
	 */
	public List<GarmentIDDTO> fillGarmentIdDTOBasedOnRAVersion(Transaction trans, List<RouteControl> routeControls, double raVersion) throws ServerArchipelException {
		writeMessage("Start loading garment IDs", 2);
		List<GarmentIDDTO> garmentIDs = raVersion >= RA_VERSION_ALL_GARMENT_IDS ? pdUniqueItem.getAllGartmentIDsForRA(trans, routeControls)
				: pdUniqueItem.getAllGartmentIDsPerWearerInvetoryForRA(trans, routeControls);
		writeMessage("End loading garment IDs", 2);
		return garmentIDs;
	}

}
