package obvatia.bl.webservices.ga;

import java.io.Serializable;

public class GarmentAssistantMobileWS implements Serializable {

	private static final long serialVersionUID = 1L;

}
