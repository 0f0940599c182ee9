package obvatia.bl.scan;


public class TransactionTypeComparatorForUhfMonitor {
}
