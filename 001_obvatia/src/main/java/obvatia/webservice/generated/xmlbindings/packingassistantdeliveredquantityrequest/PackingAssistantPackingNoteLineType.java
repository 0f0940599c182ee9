package obvatia.webservice.generated.xmlbindings.packingassistantdeliveredquantityrequest;

public class PackingAssistantPackingNoteLineType {
}
