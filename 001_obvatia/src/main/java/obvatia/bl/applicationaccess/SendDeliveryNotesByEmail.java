package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class SendDeliveryNotesByEmail implements Serializable {

	private static final long serialVersionUID = 1L;

}
