package obvatia.dal.product;


public class PDProdSizeAggSupplProdSize {
}
