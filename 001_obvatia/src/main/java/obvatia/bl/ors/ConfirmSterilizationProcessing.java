package obvatia.bl.ors;

import java.io.Serializable;

public class ConfirmSterilizationProcessing implements Serializable {

	private static final long serialVersionUID = 1L;

}
