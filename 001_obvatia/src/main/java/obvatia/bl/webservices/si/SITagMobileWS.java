package obvatia.bl.webservices.si;

import java.io.Serializable;

public class SITagMobileWS implements Serializable {

	private static final long serialVersionUID = 1L;

}
