package obvatia.bl.webservice.process.packingassistant;

import java.io.Serializable;

public class ProcessPackingAssistantDeliveredQuantity implements Serializable {

	private static final long serialVersionUID = 1L;

}
