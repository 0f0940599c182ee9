package obvatia.bl.scan;

import java.io.Serializable;

public class SpecialScan implements Serializable
{
	private static final long serialVersionUID = 1L;

}
