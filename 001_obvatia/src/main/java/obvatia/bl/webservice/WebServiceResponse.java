/*
 * Carries what a web service function answers with, as two XML strings: the body of the response
 * and its response header, each filled separately by the process that ran the function.
 */
package obvatia.bl.webservice;

import java.io.Serializable;

public class WebServiceResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String webServiceResponse;

	public void setWebServiceResponse(String webServiceResponse) {
		this.webServiceResponse = webServiceResponse;
	}

	public String getWebServiceResponse() {
		return webServiceResponse;
	}

	private String webServiceHeaderResponse;

	public String getWebServiceHeaderResponse() {
		return webServiceHeaderResponse;
	}

	public void setWebServiceHeaderResponse(String webServiceHeaderResponse) {
		this.webServiceHeaderResponse = webServiceHeaderResponse;
	}

}
