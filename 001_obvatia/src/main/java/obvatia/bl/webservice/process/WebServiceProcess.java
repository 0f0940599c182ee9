/*
 * Turns request XML into generated JAXB bindings and bindings back into XML, using the package
 * name of a binding class as the context path, so one subclass can read several schemas.
 * createWebServiceSession builds the session a call runs in from a workstation code: it loads the
 * workstation and its plant, then copies only the language from the caller's session.
 */
package obvatia.bl.webservice.process;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ServerArchipelException;

/**
 * Base of the processes behind the web service functions: converts the XML of a request to its
 * generated binding and a binding back to XML, by the package (JAXB context) of the binding.
 */
public class WebServiceProcess implements Serializable {

	private static final long serialVersionUID = 1L;

	public static Object convertXMLToObject(String jaxbContext, String xml) throws JAXBException {
		// A new JAXBContext is created on every call; nothing is cached between calls.
		Unmarshaller unmarshaller = JAXBContext.newInstance(jaxbContext).createUnmarshaller();
		return unmarshaller.unmarshal(new StringReader(xml));
	}

	public static String convertObjectToXML(String jaxbContext, Object object) throws JAXBException {
		// A null binding gives an empty string rather than an XML document.
		if (object == null)
			return "";
		Marshaller marshaller = JAXBContext.newInstance(jaxbContext).createMarshaller();
		// Sets UTF-8 explicitly so the marshalled header always declares that encoding.
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		marshaller.marshal(object, writer);
		return writer.toString();
	}

	/**
	 * A session for a web service call made through the given workstation: it runs under the
	 * server's system user, in the business unit of the workstation and in the caller's language.
	 */
	public static Session createWebServiceSession(Transaction trans, Session session, String workstationCode) throws ServerArchipelException {
		Workstation ws = Main.applicationContext.getBean(IPDWorkstation.class).getWorkstation(trans, workstationCode, false, true);
		// Loads the plant's information first, because the dummy session is then created from that
		// plant.
		Main.applicationContext.getBean(IPDPlant.class).loadInfo(trans, ws.getBusinessUnit().getPlant());
		Session webServiceSession = AppServer.getInstance().createDummySession(ws.getBusinessUnit().getPlant());
		webServiceSession.setBusinessUnit(ws.getBusinessUnit());
		webServiceSession.setWorkstation(ws);
		// Apart from the language, nothing is taken over from the caller's session.
		webServiceSession.setCurrentLanguage(session.getCurrentLanguage());
		return webServiceSession;
	}

}
