package obvatia.bl.webservices.ra;

import java.io.Serializable;

public class RAMobileExportConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

}
