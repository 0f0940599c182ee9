package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class ProcessEmailPOD implements Serializable {

	private static final long serialVersionUID = 1L;

}
