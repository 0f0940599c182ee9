package obvatia.bl.webservice;

import java.io.Serializable;

public class ProcessRequestHelper implements Serializable {

	private static final long serialVersionUID = 1L;

	private WebServiceResponse webServiceResponse;

	public WebServiceResponse getWebServiceResponse() {
		return webServiceResponse;
	}

	public void setWebServiceResponse(WebServiceResponse webServiceResponse) {
		this.webServiceResponse = webServiceResponse;
	}

}
