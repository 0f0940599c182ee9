package obvatia.bl.webservice;

import java.io.Serializable;

import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantPackingNote;

public class ProcessRequestHelper implements Serializable {

	private static final long serialVersionUID = 1L;

	private WebServiceResponse webServiceResponse;

	private Session session;
	private WebServiceRequest webServiceRequest;

	/** The request of a workstation, run in the session of that workstation. */
	public ProcessRequestHelper(Session session, WebServiceRequest webServiceRequest) {
		this.session = session;
		this.webServiceRequest = webServiceRequest;
	}

	/** Runs the request's process (the packing assistant's packing note) and keeps its response. */
	public void runWebService() throws Exception {
		webServiceResponse = new ProcessPackingAssistantPackingNote().doExecute(session, null, webServiceRequest);
	}

	public WebServiceResponse getWebServiceResponse() {
		return webServiceResponse;
	}

	public void setWebServiceResponse(WebServiceResponse webServiceResponse) {
		this.webServiceResponse = webServiceResponse;
	}

}
