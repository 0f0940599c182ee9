package obvatia.bl.product;


public class ImportSupplierCatalog {
}
