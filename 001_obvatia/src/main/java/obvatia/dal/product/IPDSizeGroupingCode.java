package obvatia.dal.product;

import obvatia.bl.product.SizeGroupingCode;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSizeGroupingCode extends IPersistenceDelegate<SizeGroupingCode>
{
}
