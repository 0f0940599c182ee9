/*
 * A persistent record that holds only a quality test type's code, stored and returned unchanged.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class QualityTestType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;

	public QualityTestType()
	{
		super();
	}

	public QualityTestType(long id)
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
}
