package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;

/**
 * The response of the delivered quantity function of the packing assistant: the packing note and
 * its status.
 */
public class ProcessPackingAssistantDeliveredQuantity extends WebServiceProcess {

	private static final long serialVersionUID = 1L;

	public static String convertToXML(long packingNoteID, String statusCode) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<PackingAssistantDeliveredQuantityResponse>");
		xml.append("<PNID>").append(packingNoteID).append("</PNID>");
		xml.append("<SC>").append(statusCode != null ? ABSUtil.formatXMLString(statusCode) : "").append("</SC>");
		xml.append("</PackingAssistantDeliveredQuantityResponse>");
		return xml.toString();
	}

}
