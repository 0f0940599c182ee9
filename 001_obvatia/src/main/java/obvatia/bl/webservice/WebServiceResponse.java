package obvatia.bl.webservice;

import java.io.Serializable;

public class WebServiceResponse implements Serializable {

	private static final long serialVersionUID = 1L;

}
