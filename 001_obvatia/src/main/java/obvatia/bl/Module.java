/*
 * Holds one licensed module of a plant; ServerMgr reads it to answer whether a plant has a module,
 * what value the module carries and which screens it opens.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.Dialogs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A module of the product as a licence grants it to a plant: its code, its value, when it
 * expires and the screens (dialogs) it opens.
 */
public class Module implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String value;
	/**
	 * Null means the module never expires; a date in the past makes ServerMgr.hasModule report the
	 * module as expired.
	 */
	private Date expireDate;
	private ArrayList<Dialogs> dialogList = new ArrayList<Dialogs>();

	public Module()
	{
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public Date getExpireDate()
	{
		return expireDate;
	}

	public void setExpireDate(Date expireDate)
	{
		this.expireDate = expireDate;
	}

	public ArrayList<Dialogs> getDialogList()
	{
		return dialogList;
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the list.
	 */
	public Dialogs getDialog(int index)
	{
		return dialogList.get(index);
	}
}
