package obvatia.bl.webservices.ra;

import java.io.Serializable;

public class RAMobileGarmentOrdering implements Serializable {

	private static final long serialVersionUID = 1L;

}
