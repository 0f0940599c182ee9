package obvatia.bl.product;

import java.io.Serializable;

public class MISProduct implements Serializable
{
	private static final long serialVersionUID = 1L;

}
