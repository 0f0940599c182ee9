/*
 * Keeps one shared CleanroomBatch selection for the process, through the lazy holder idiom, and
 * passes each new value at once to every registered listener.
 */
package obvatia.forms.scan;

import obvatia.bl.ors.CleanroomBatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for last selected batch. Singleton.
 * 
 */
public final class LastTreatmentBatchContainer {
  /**
   * The JVM runs this holder's initialiser on the first getInstance() call, so the instance is
   * created lazily and the class-init guarantee makes it created once.
   */
  private static class SingletonHolder {
    private static final LastTreatmentBatchContainer INSTANCE = new LastTreatmentBatchContainer();
    private SingletonHolder() {}
  }
  private CleanroomBatch batch;
  private List<SelectTreatmentBatchListener> treatmentBatchListeners = new ArrayList<>();
  private LastTreatmentBatchContainer() {
  }
  public static LastTreatmentBatchContainer getInstance() {
    return SingletonHolder.INSTANCE;
  }
  /**
   * Listeners are notified even when the value is null or unchanged. They are called
   * synchronously, in the order they were added.
   */
  public void setBatch(CleanroomBatch batch) {
    this.batch = batch;
    notifyTreatmentBatchChange(batch);
  }
  public CleanroomBatch getBatch() {
    return batch;
  }
  public boolean hasBatch() {
    return batch != null;
  }
  private void notifyTreatmentBatchChange(CleanroomBatch cleanroomBatch) {
    treatmentBatchListeners.stream().forEach(tbl -> tbl.cleanroomBatchSelected(cleanroomBatch));
  }
  /**
   * There is no duplicate check, so a listener added twice is notified twice per setBatch.
   */
  public void addTreatmentBatchChangeListener(SelectTreatmentBatchListener lst) {
    treatmentBatchListeners.add(lst);
  }
  public void removeTreatmentBatchChangeListener(SelectTreatmentBatchListener lst) {
    treatmentBatchListeners.remove(lst);
  }
}
