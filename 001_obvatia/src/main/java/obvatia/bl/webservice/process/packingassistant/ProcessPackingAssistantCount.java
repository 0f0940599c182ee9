package obvatia.bl.webservice.process.packingassistant;

import java.util.ArrayList;

import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.util.ABSUtil;

/**
 * The response of the count function of the packing assistant: the packing note with its status
 * and, per line, product, size, finishing method, quantity to deliver and delivered quantity.
 */
public class ProcessPackingAssistantCount extends WebServiceProcess {

	private static final long serialVersionUID = 1L;

	public static String convertToXML(ArrayList pnlLines, long packingNoteID, String statusCode, Language language) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<PackingAssistantCountResponse>");
		xml.append("<PNID>").append(packingNoteID).append("</PNID>");
		xml.append("<SC>").append(statusCode != null ? ABSUtil.formatXMLString(statusCode) : "").append("</SC>");
		xml.append("<Lines>");
		if (pnlLines != null) {
			for (Object o : pnlLines) {
				PackingNoteLine pnl = (PackingNoteLine) o;
				xml.append("<PNL>");
				xml.append("<PNLID>").append(pnl.getID()).append("</PNLID>");
				xml.append("<PC>").append(pnl.getProduct() != null ? ABSUtil.formatXMLString(pnl.getProduct().getCode()) : "").append("</PC>");
				xml.append("<PD>").append(pnl.getProduct() != null && pnl.getProduct().getDescription(language) != null
						? ABSUtil.formatXMLString(pnl.getProduct().getDescription(language).getDescription()) : "").append("</PD>");
				xml.append("<SZ>").append(pnl.getSizeDefinition() != null ? ABSUtil.formatXMLString(pnl.getSizeDefinition().getCode()) : "").append("</SZ>");
				xml.append("<FM>").append(pnl.getFinishingMethod() != null ? ABSUtil.formatXMLString(pnl.getFinishingMethod().getCode()) : "").append("</FM>");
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
