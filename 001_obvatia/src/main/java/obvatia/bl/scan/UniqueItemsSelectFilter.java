package obvatia.bl.scan;

import java.io.Serializable;

public class UniqueItemsSelectFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

}
