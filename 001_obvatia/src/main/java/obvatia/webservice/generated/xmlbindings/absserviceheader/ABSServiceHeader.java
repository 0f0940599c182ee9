package obvatia.webservice.generated.xmlbindings.absserviceheader;

public class ABSServiceHeader {
}
