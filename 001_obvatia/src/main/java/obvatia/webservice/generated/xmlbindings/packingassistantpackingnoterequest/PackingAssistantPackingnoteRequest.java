package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoterequest;

public class PackingAssistantPackingnoteRequest {
}
