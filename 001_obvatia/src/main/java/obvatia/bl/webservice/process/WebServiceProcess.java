package obvatia.bl.webservice.process;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Base of the processes behind the web service functions: converts the XML of a request to its
 * generated binding and a binding back to XML, by the package (JAXB context) of the binding.
 */
public class WebServiceProcess implements Serializable {

	private static final long serialVersionUID = 1L;

	public static Object convertXMLToObject(String jaxbContext, String xml) throws JAXBException {
		Unmarshaller unmarshaller = JAXBContext.newInstance(jaxbContext).createUnmarshaller();
		return unmarshaller.unmarshal(new StringReader(xml));
	}

	public static String convertObjectToXML(String jaxbContext, Object object) throws JAXBException {
		if (object == null)
			return "";
		Marshaller marshaller = JAXBContext.newInstance(jaxbContext).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		marshaller.marshal(object, writer);
		return writer.toString();
	}

}
