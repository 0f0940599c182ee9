/*
 * Runs one web service request of a workstation inside that workstation's session and keeps the
 * response for the caller to read afterwards. The order of use is: construct with the session and
 * request, call runWebService, then getWebServiceResponse. The response stays null until
 * runWebService has finished without an exception.
 */
package obvatia.bl.webservice;

import java.io.Serializable;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantCount;
import obvatia.bl.webservice.process.packingassistant.ProcessPackingAssistantDeliveredQuantity;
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

	/**
	 * Runs the process of the request's function (the packing assistant's count, delivered quantity or packing
	 * note, told apart by the root element of the request's XML) and keeps its response.
	 */
	public void runWebService() throws Exception {
		// String.valueOf turns a null request into "null", which matches neither marker and so
		// goes to the packing note process.
		String request = String.valueOf(webServiceRequest.getWebServiceRequest());
		// the services the process calls work in the workstation's session too
		AppServer.startNestedSession(session);
		try {
			// The count marker is tested first, and any request that matches neither marker is
			// treated as a packing note request.
			if (request.contains("<PackingAssistantCountRequest"))
				webServiceResponse = new ProcessPackingAssistantCount().doExecute(session, null, webServiceRequest);
			else if (request.contains("<PackingAssistantDeliveredQuantityRequest"))
				webServiceResponse = new ProcessPackingAssistantDeliveredQuantity().doExecute(session, null, webServiceRequest);
			else
				webServiceResponse = new ProcessPackingAssistantPackingNote().doExecute(session, null, webServiceRequest);
		} finally {
			// Because it sits in finally, endNestedSession is called even when a process throws.
			AppServer.endNestedSession();
		}
	}

	public WebServiceResponse getWebServiceResponse() {
		return webServiceResponse;
	}

	public void setWebServiceResponse(WebServiceResponse webServiceResponse) {
		this.webServiceResponse = webServiceResponse;
	}

}
