package obvatia.bl.webservice.process;

import java.io.Serializable;

public class WebServiceProcess implements Serializable {

	private static final long serialVersionUID = 1L;

}
