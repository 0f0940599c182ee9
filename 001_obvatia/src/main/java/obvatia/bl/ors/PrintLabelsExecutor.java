package obvatia.bl.ors;

import java.io.Serializable;

public class PrintLabelsExecutor implements Serializable {

	private static final long serialVersionUID = 1L;

}
