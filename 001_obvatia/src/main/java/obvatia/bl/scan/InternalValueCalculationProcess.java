package obvatia.bl.scan;


public class InternalValueCalculationProcess {
}
