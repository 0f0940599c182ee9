/*
 * Persistent form layout with a code and a flag that marks it as the default.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class FormLayout extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;

	public FormLayout()
	{
	}

	public FormLayout(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * Starts as false, so a new layout is not the default until setDefaultLayout(true) is called.
	 */
	private boolean defaultLayout;

	/** Whether the layout is the default one of its kind. */
	public boolean isDefaultLayout()
	{
		return defaultLayout;
	}

	public void setDefaultLayout(boolean defaultLayout)
	{
		this.defaultLayout = defaultLayout;
	}
}
