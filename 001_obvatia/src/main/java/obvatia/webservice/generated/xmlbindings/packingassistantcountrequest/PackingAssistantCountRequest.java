package obvatia.webservice.generated.xmlbindings.packingassistantcountrequest;

public class PackingAssistantCountRequest {
}
