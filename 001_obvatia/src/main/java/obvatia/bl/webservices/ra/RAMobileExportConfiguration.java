package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RALogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.exceptions.ServerArchipelException;

public class RAMobileExportConfiguration extends RouteAssistantMobileBasicWS {

	public RAMobileExportConfiguration(Session session, Plant plant, RALogFile raLog) throws ServerArchipelException {
		super(session, plant, raLog);
	}

}
