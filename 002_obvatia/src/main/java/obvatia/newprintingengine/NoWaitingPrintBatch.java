package obvatia.newprintingengine;

/**
 * Batch whose reports are printed one after the other without waiting for each to finish.
 */
public class NoWaitingPrintBatch extends AbstractPrintBatch {
}
