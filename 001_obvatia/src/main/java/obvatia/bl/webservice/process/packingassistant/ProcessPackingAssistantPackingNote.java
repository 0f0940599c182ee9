/*
 * Builds the packing-assistant web service exchange: doExecute unmarshals an XML request body and
 * header, hands both to the packing-note business interface, and marshals that interface's server
 * response back as the reply header. The static pair convertToXML and
 * convertPersistenObjectToToXML go the other way, copying a PackingNote, its customer,
 * distribution point, containers, customer-keyed compressed user instructions and optional route
 * control counts into generated JAXB response types. Most string values pass through
 * ABSUtil.formatXMLString before being set.
 */
package obvatia.bl.webservice.process.packingassistant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservice.blweb.packingassistant.InterfaceBOSPackingAssistantPackingNote;
import obvatia.bl.webservice.process.WebServiceProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest.PackingAssistantPackingnoteRequest;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantContainerType;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantPackingNoteDetailType;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantPackingNoteResponse;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantPackingNoteType;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantRouteChangeType;
import obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse.PackingAssistantUserInstructionsType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.DataFormatException;

import javax.xml.bind.JAXBException;

public class ProcessPackingAssistantPackingNote extends WebServiceProcess {

	/**
	 * Reassigned on every doExecute call and read again after processing to fetch the server
	 * response, so one instance carries state from the current request.
	 */
	private InterfaceBOSPackingAssistantPackingNote interfaceBOSPackingAssistantPackingNote;
	
	/**
	 * The request body is parsed before the header, and the header's function is copied onto the
	 * request before the business call; the response header is built only after
	 * processPackingAssistantPackingNote returns, so it reflects that call's outcome.
	 */
	public WebServiceResponse doExecute(Session session, ProxyCallbackProgressListener proxyPL, WebServiceRequest webServiceRequest) throws JAXBException, Exception {
		WebServiceResponse webServiceResponse=new WebServiceResponse();
		interfaceBOSPackingAssistantPackingNote=new InterfaceBOSPackingAssistantPackingNote(session);
		
		String jaxbContext=PackingAssistantPackingnoteRequest.class.getPackage().getName();
		
		// The body and header each use the package name of their own generated root class as the
		// JAXB context, so the variable is reset before every conversion.
		PackingAssistantPackingnoteRequest packingnoteRequest=(PackingAssistantPackingnoteRequest)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceRequest());		
		
		jaxbContext=ABSServiceHeader.class.getPackage().getName();
		ABSServiceHeader absServiceHeader=(ABSServiceHeader)convertXMLToObject(jaxbContext, (String)webServiceRequest.getWebServiceHeaderRequest());
		
		webServiceRequest.setFunction(absServiceHeader.getFunction());
		
		webServiceResponse.setWebServiceResponse(interfaceBOSPackingAssistantPackingNote.processPackingAssistantPackingNote( session, packingnoteRequest, absServiceHeader));
		
		jaxbContext=ABSServiceResponse.class.getPackage().getName();
		webServiceResponse.setWebServiceHeaderResponse(convertObjectToXML(jaxbContext, interfaceBOSPackingAssistantPackingNote.getABSServerResponse()));
		return webServiceResponse;
	}
	
	/**
	 * Wraps convertPersistenObjectToToXML with a fresh ObjectFactory and marshals the result using
	 * the response package as the JAXB context.
	 */
	public static String convertToXML(PackingNote packingnote, HashMap hm, long languageID) throws JAXBException, FileNotFoundException,IOException, Exception{
		
		String jaxbContext=PackingAssistantPackingNoteResponse.class.getPackage().getName();

		ObjectFactory objFactory=new ObjectFactory();		
		
		PackingAssistantPackingNoteResponse packingnoteResponse = convertPersistenObjectToToXML(objFactory, packingnote, hm, languageID);
		
	    return convertObjectToXML(jaxbContext, packingnoteResponse);
	    
	}

	/**
	 * Returns null for a null packing note; otherwise fills a header type (customer name, note
	 * number, ID, print-suppression flag, status code) and a detail type, then adds route data
	 * when present.
	 */
	public static PackingAssistantPackingNoteResponse convertPersistenObjectToToXML(ObjectFactory objFactoryResp, PackingNote packingnote, HashMap hm, long languageID) throws JAXBException, FileNotFoundException,IOException{
		
		if (packingnote == null) {
		  return null;
		}
		
		PackingAssistantPackingNoteType packingnoteType = objFactoryResp.createPackingAssistantPackingNoteType();
		PackingAssistantPackingNoteDetailType packingnoteDetailType = objFactoryResp.createPackingAssistantPackingNoteDetailType();

		// The chain from distribution point to department is read without null checks, so only the
		// customer itself may be absent.
		Customer cust=packingnote.getDistributionPoint().getDepartment().getCustomer();
		
		packingnoteType.setCN(cust!=null?ABSUtil.formatXMLString(cust.getName()):null);
		packingnoteType.setNNR(packingnote.getNoteNumber());
		packingnoteType.setPNID(packingnote.getID());
		// With no customer, suppression defaults to false and the customer name is null.
		packingnoteType.setSP(cust!=null?cust.isSuppressPrintDelNote():false);
		
		
		packingnoteType.setSC(packingnote.getStatus().getCode());
		
		packingnoteDetailType.setSN(packingnote.getStopNumber());
		packingnoteDetailType.setDN(packingnote.getDistributionPoint().getDepartment().getNumber());
        packingnoteDetailType.setDD(ABSUtil.formatXMLString(packingnote.getDistributionPoint().getDepartment().getDescription()));
        packingnoteDetailType.setCPN(packingnote.getDistributionPoint().getDistributionPointNumber());
        packingnoteDetailType.setCPD(ABSUtil.formatXMLString(packingnote.getDistributionPoint().getDescription()));
        DescriptionObject desc=packingnote.getTransportArticle().getDescription(new Language(languageID));
        packingnoteDetailType.setTA(desc!=null?ABSUtil.formatXMLString(desc.getDescription()):null);
        packingnoteDetailType.setR(ABSUtil.formatXMLString(packingnote.getRemark()));
        
        PackingAssistantContainerType containerType = objFactoryResp.createPackingAssistantContainerType();
		// One PACT entry per packing-note container, carrying the container's primary ID as text;
		// a note with no containers still gets an empty container element.
		for(Iterator <PackingNoteContainer> iterPNC = packingnote.getAllPNContainers().iterator(); iterPNC.hasNext();) {
			PackingNoteContainer pnc=iterPNC.next();
			PackingAssistantContainerType.PACT pactType = objFactoryResp.createPackingAssistantContainerTypePACT();
			pactType.setCPID(ABSUtil.formatXMLString(String.valueOf(pnc.getContainer().getPrimaryID())));				
			containerType.getPACT().add(pactType);
		}		
		packingnoteDetailType.setC(containerType);

		
		PackingAssistantUserInstructionsType instructionType = objFactoryResp.createPackingAssistantUserInstructionsType();
                try{
                    // hm maps a customer ID to a list of compressed instruction byte arrays;
                    // instructions are added only when the map holds a non-null entry for this
                    // note's customer.
                    if(hm!=null && !hm.isEmpty() && cust!=null && hm.get(cust.getID())!=null){
                     
                        for(Iterator <byte []> iter = ((ArrayList <byte []>) hm.get(cust.getID())).iterator(); iter.hasNext();) {
                            PackingAssistantUserInstructionsType.PAUIT pauitType = objFactoryResp.createPackingAssistantUserInstructionsTypePAUIT();
                            byte[] compressedString = iter.next();
                            String crtInstruction = ABSUtil.unzipString(compressedString);
                            // The first character of each unzipped string is dropped before
                            // formatting.
                            crtInstruction = crtInstruction.substring(1);
                            pauitType.setUI(ABSUtil.formatXMLString(crtInstruction));	
                            instructionType.getPAUIT().add(pauitType);
                        }	
                        // Set only after the whole list decodes, so if any entry throws below, the
                        // detail carries no instructions at all rather than a partial list.
                        packingnoteDetailType.setUI(instructionType);
                    }       
                }
                catch (UnsupportedEncodingException uee) {
                    // Decoding failures are only logged; the rest of the response is still built
                    // and returned.
                    ExceptionHandlerServer.handleWithLogOnly(uee, "");
                } 
                catch (DataFormatException dfe) {
                    ExceptionHandlerServer.handleWithLogOnly(dfe, "");
                }

		//If packing note belongs to a route, then the information about the route should be contained in the response
		PackingAssistantRouteChangeType routeChangeType = null;
		// Route data needs both a route and a route control; the three quantities are widened to
		// BigInteger for the XML types.
		if(packingnote.getRoute()!=null&&packingnote.getRouteControl()!=null){
			routeChangeType = objFactoryResp.createPackingAssistantRouteChangeType();
		   				
		   desc=packingnote.getRoute().getDrivingDay().getDescription(new Language(languageID));
		   routeChangeType.setFD(desc!=null?desc.getDescription():null);
		   routeChangeType.setRCID(packingnote.getRouteControl().getID());
		   routeChangeType.setRNR(packingnote.getRoute().getRouteNumber());
		   routeChangeType.setD(ABSUtil.formatXMLString(packingnote.getRoute().getDescription()));
		   routeChangeType.setQN(BigInteger.valueOf(packingnote.getRouteControl().getQtyNew()));
		   routeChangeType.setQP(BigInteger.valueOf(packingnote.getRouteControl().getQtyInProgress()));
		   routeChangeType.setQC(BigInteger.valueOf(packingnote.getRouteControl().getQtyCompleted()));		  
		}
		
		PackingAssistantPackingNoteResponse packingnoteResponse = objFactoryResp.createPackingAssistantPackingNoteResponse();	
		packingnoteResponse.setPackingNote(packingnoteType);
		packingnoteResponse.setPackingNoteDetails(packingnoteDetailType);
		// When a route exists but its route control is null, routeChangeType is still null here,
		// so the route change set on the response is null.
		if(packingnote.getRoute()!=null){
			packingnoteResponse.setRouteChange(routeChangeType);
		}
		
		
		return packingnoteResponse;
	}		
}
