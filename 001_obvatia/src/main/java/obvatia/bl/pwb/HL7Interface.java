package obvatia.bl.pwb;

import java.io.Serializable;

public class HL7Interface implements Serializable {

	private static final long serialVersionUID = 1L;

}
