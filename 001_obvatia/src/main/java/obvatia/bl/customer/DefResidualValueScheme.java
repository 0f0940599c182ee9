package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;

public class DefResidualValueScheme extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ResidualValueScheme residualValueScheme;
	private boolean useAsDefault;
	private ProductGroup productGroup;
	// the market segment whose product group gets the scheme
	private MarketSegment marketSegment;

	public DefResidualValueScheme()
	{
	}

	public DefResidualValueScheme(long id)
	{
		super(id);
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}

	public boolean isUseAsDefault()
	{
		return useAsDefault;
	}

	public ProductGroup getProductGroup()
	{
		return productGroup;
	}

	public void setUseAsDefault(boolean useAsDefault)
	{
		this.useAsDefault = useAsDefault;
	}

	public void setProductGroup(ProductGroup productGroup)
	{
		this.productGroup = productGroup;
	}

	public MarketSegment getMarketSegment()
	{
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment)
	{
		this.marketSegment = marketSegment;
	}
}
