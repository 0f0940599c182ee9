/*
 * Runs the count function of the packing assistant. doExecute reads the request XML and the header
 * XML into their bindings, records the header's function on the request, has
 * InterfaceBOSPackingAssistantCount produce the response body and then marshals that object's
 * response header. convertToXML is the static builder for the body XML: it writes the note ID and
 * status and one element for each line of the packing note.
 */
package obvatia.bl.webservice.process.packingassistant;

import java.util.ArrayList;

import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantCount;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantcountrequest.PackingAssistantCountRequest;
import obvatia.util.ABSUtil;

/**
 * The response of the count function of the packing assistant: the packing note with its status
 * and, per line, product, size, finishing method, quantity to deliver and delivered quantity.
 */
public class ProcessPackingAssistantCount extends WebServiceProcess {

	private static final long serialVersionUID = 1L;

	/** Runs the function for the request (XML of its binding and of the header), as the packing note function does. */
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws Exception {
		WebServiceResponse webServiceResponse = new WebServiceResponse();
		// Constructing it already reads the WEBSERVICELOG setting for the session's plant.
		InterfaceBOSPackingAssistantCount process = new InterfaceBOSPackingAssistantCount(session);
		String jaxbContext = PackingAssistantCountRequest.class.getPackage().getName();
		// Each XML string is read with the context of its own binding package, then the context is
		// switched for the header.
		PackingAssistantCountRequest request = (PackingAssistantCountRequest) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceRequest());
		jaxbContext = ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader absServiceHeader = (ABSServiceHeader) convertXMLToObject(jaxbContext, (String) webServiceRequest.getWebServiceHeaderRequest());
		// The header's function is copied onto the request object the caller passed in.
		webServiceRequest.setFunction(absServiceHeader.getFunction());
		webServiceResponse.setWebServiceResponse(process.processPackingAssistantPackingNote(session, request, absServiceHeader));
		jaxbContext = ABSServiceResponse.class.getPackage().getName();
		// Has to run after the processing call, since the response header is only set while that
		// call ends.
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, process.getABSServerResponse()));
		return webServiceResponse;
	}

	/**
	 * Elements of the raw list are cast to PackingNoteLine, so any other element type fails with a
	 * ClassCastException.
	 */
	public static String convertToXML(ArrayList pnlLines, long packingNoteID, String statusCode, Language language) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<PackingAssistantCountResponse>");
		xml.append("<PNID>").append(packingNoteID).append("</PNID>");
		// Example: note 10, a null status and a null list give
		// <PNID>10</PNID><SC></SC><Lines></Lines> inside the root element.
		xml.append("<SC>").append(statusCode != null ? ABSUtil.formatXMLString(statusCode) : "").append("</SC>");
		xml.append("<Lines>");
		if (pnlLines != null) {
			for (Object o : pnlLines) {
				PackingNoteLine pnl = (PackingNoteLine) o;
				xml.append("<PNL>");
				xml.append("<PNLID>").append(pnl.getID()).append("</PNLID>");
				xml.append("<PC>").append(pnl.getProduct() != null ? ABSUtil.formatXMLString(pnl.getProduct().getCode()) : "").append("</PC>");
				// The description needs both a product and a description in the given language;
				// otherwise the element is empty.
				xml.append("<PD>").append(pnl.getProduct() != null && pnl.getProduct().getDescription(language) != null
						? ABSUtil.formatXMLString(pnl.getProduct().getDescription(language).getDescription()) : "").append("</PD>");
				xml.append("<SZ>").append(pnl.getSizeDefinition() != null ? ABSUtil.formatXMLString(pnl.getSizeDefinition().getCode()) : "").append("</SZ>");
				xml.append("<FM>").append(pnl.getFinishingMethod() != null ? ABSUtil.formatXMLString(pnl.getFinishingMethod().getCode()) : "").append("</FM>");
				// Both amounts are appended as they are, with no formatting or escaping.
				xml.append("<TBD>").append(pnl.getToBeDeliveredAmount()).append("</TBD>");
				xml.append("<DEL>").append(pnl.getDeliveredAmount()).append("</DEL>");
				xml.append("</PNL>");
			}
		}
		xml.append("</Lines>");
		xml.append("</PackingAssistantCountResponse>");
		return xml.toString();
	}

}
