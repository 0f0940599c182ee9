package obvatia.newprintingengine;

/**
 * Batch whose reports are sent to the printer as one print job.
 */
public class OnePrintJobBatch extends AbstractPrintBatch {
}
