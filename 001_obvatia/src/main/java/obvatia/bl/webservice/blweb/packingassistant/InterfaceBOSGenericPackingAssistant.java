package obvatia.bl.webservice.blweb.packingassistant;

import java.io.Serializable;

public class InterfaceBOSGenericPackingAssistant implements Serializable {

	private static final long serialVersionUID = 1L;

}
