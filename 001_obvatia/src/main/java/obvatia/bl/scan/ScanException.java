package obvatia.bl.scan;


public class ScanException extends Exception {
}
