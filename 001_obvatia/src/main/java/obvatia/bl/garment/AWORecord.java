/*
 * A serializable record holding a single key, exposed only through a getter.
 */
package obvatia.bl.garment;

import java.io.Serializable;

/**
 * AWORecord, a persistent object of the garment area.
 */
public class AWORecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String recKey;

	public String getRecKey() {
		return recKey;
	}

}
