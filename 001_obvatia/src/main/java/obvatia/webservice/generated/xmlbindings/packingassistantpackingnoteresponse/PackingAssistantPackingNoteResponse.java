package obvatia.webservice.generated.xmlbindings.packingassistantpackingnoteresponse;

public class PackingAssistantPackingNoteResponse {
}
