package obvatia.bl.customer;

public class HTSFinancialStockTransactionProcessing
{
}
