/*
 * Runs the delivered quantity function of the packing assistant. It goes through the same steps as
 * the count function, parsing the request and header XML, handing both to
 * InterfaceBOSPackingAssistantDeliveredQuantity and marshalling that object's response header. Its
 * convertToXML writes only the packing note ID and its status code.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantDeliveredQuantity;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest.PackingAssistantDeliveredQuantityRequest;
import obvatia.util.ABSUtil;

/**
 * The response of the delivered quantity function of the packing assistant: the packing note and
 * its status.
 */
public class ProcessPackingAssistantDeliveredQuantity extends WebServiceProcess {

	private static final long serialVersionUID = 1L;

	/** Runs the function for the request (XML of its binding and of the header), as the packing note function does. */
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		// Created before parsing, so its constructor has already read the log setting.
		InterfaceBOSPackingAssistantDeliveredQuantity process = new InterfaceBOSPackingAssistantDeliveredQuantity(session);
		String jaxbContext = PackingAssistantDeliveredQuantityRequest.class.getPackage().getName();
		PackingAssistantDeliveredQuantityRequest request = (PackingAssistantDeliveredQuantityRequest) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceRequest());
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader absServiceHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest());
		// Records the header's function on the caller's request object.
		webServiceRequest.setFunction(absServiceHeader.getFunction());
		webServiceResponse.setWebServiceResponse(process.processPackingAssistantDeliveredQuantity(session, request, absServiceHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Read only after processing, which is when the header is filled.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, process.getABSServerResponse()));
		return webServiceResponse;
	}

	/**
	 * Example: note 7 with a null status gives <PNID>7</PNID><SC></SC>; a non-null status is first
	 * passed through ABSUtil.formatXMLString.
	 */
	public static String convertToXML(long packingNoteID, String statusCode) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<PackingAssistantDeliveredQuantityResponse>");
		xml.append("<PNID>").append(packingNoteID).append("</PNID>");
		xml.append("<SC>").append(statusCode != null ? ABSUtil.formatXMLString(statusCode) : "").append("</SC>");
		xml.append("</PackingAssistantDeliveredQuantityResponse>");
		return xml.toString();
	}

}
