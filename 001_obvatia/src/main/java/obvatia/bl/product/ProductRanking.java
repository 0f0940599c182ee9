/*
 * A persistent record that holds one ranking string; the value is stored and returned as given,
 * with no parsing or ordering here.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductRanking extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String ranking;

	public ProductRanking()
	{
		super();
	}

	public ProductRanking(long id)
	{
		super(id);
	}

	public String getRanking()
	{
		return ranking;
	}

	public void setRanking(String ranking)
	{
		this.ranking = ranking;
	}
}
