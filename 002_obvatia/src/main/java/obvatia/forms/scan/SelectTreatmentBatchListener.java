/*
 * One method receives the cleanroom batch that was selected.
 */
package obvatia.forms.scan;

import obvatia.bl.ors.CleanroomBatch;

/**
 * Notified by {@link LastTreatmentBatchContainer} each time a treatment batch is selected.
 */
public interface SelectTreatmentBatchListener {
  void cleanroomBatchSelected(CleanroomBatch cleanroomBatch);
}
