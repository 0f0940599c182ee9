/*
 * Serializable carrier of one web service request: the request and header payloads as untyped
 * Objects, the workstation number, and a function name. ProcessRequestHelper reads the request
 * payload as text to choose the process to run.
 */
package obvatia.bl.webservice;

import java.io.Serializable;

public class WebServiceRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed as Object; ProcessRequestHelper matches on the text that String.valueOf gives for it.
	 */
	private Object webServiceRequest;
	private Object webServiceHeaderRequest;
	private String workStationNumber;

	public Object getWebServiceRequest() {
		return webServiceRequest;
	}

	public void setWebServiceRequest(Object webServiceRequest) {
		this.webServiceRequest = webServiceRequest;
	}

	public Object getWebServiceHeaderRequest() {
		return webServiceHeaderRequest;
	}

	public void setWebServiceHeaderRequest(Object webServiceHeaderRequest) {
		this.webServiceHeaderRequest = webServiceHeaderRequest;
	}

	public String getWorkStationNumber() {
		return workStationNumber;
	}

	public void setWorkStationNumber(String workStationNumber) {
		this.workStationNumber = workStationNumber;
	}

	private String function;

	public void setFunction(String function) {
		this.function = function;
	}

}
