/*
 * Serializable type with no fields or methods, so it carries no data.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

public class PlantStruct implements Serializable {

	private static final long serialVersionUID = 1L;

}
