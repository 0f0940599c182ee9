package obvatia.bl.scan;


public class ScanHourIntervalException extends Exception {
}
