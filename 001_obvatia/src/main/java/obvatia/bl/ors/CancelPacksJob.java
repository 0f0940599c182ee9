package obvatia.bl.ors;

import java.io.Serializable;

public class CancelPacksJob implements Serializable {

	private static final long serialVersionUID = 1L;

}
