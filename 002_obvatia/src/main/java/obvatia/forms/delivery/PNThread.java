/*
 * Exports processed delivery notes to CSV and optionally mails them through the delivery manager,
 * usually off the Swing thread. A caller either builds it with the notes and starts it, so that
 * run exports and mails them, or calls processFinished directly with the notes a process returned.
 * getIDs reduces the mixed list to note IDs, and nothing is sent when no ID remains.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSProcessListener;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Work that follows the processing of delivery notes, on a thread of its own: the processed notes
 * are exported to CSV and, when asked for, sent by e-mail (the server decides per department who
 * gets them). Screens that process notes extend it and call processFinished with the notes the
 * server processed; started on its own it does this for the notes it was made with.
 */
public class PNThread extends Thread implements ABSProcessListener {

  private static final Logger logger = Logger.getLogger(PNThread.class);

  /** the processed notes (PackingNote, PackingNoteVO or DTOPackingNote) */
  private ArrayList notes;

  public PNThread() {
    super();
  }

  public PNThread(PersistentObject packingNote) {
    this();
    notes = new ArrayList();
    // A null note gives an empty list, so run then does nothing.
    if (packingNote != null) {
      notes.add(packingNote);
    }
  }

  public PNThread(ArrayList notes) {
    this();
    this.notes = notes;
  }

  public void run() {
    // When started as a thread, mail is always requested and no screen name is logged.
    processFinished(notes, true, null);
  }

  public void processStarted() {
  }

  public void processFinished() {
  }

  /**
   * @param processedNotes the notes processed
   * @param sendByMail the notes are also sent by e-mail
   * @param formName the screen the notes were processed from (null: none)
   */
  public void processFinished(ArrayList processedNotes, boolean sendByMail, String formName) {
    ArrayList packingNoteIDs = getIDs(processedNotes);
    // With no IDs, neither the export nor the mail is attempted.
    if (packingNoteIDs.isEmpty()) {
      return;
    }
    logger.debug("Notes processed" + (formName != null ? " from " + formName : "") + ": " + packingNoteIDs);
    // The export and the mail are in separate try blocks, so a failed export does not stop the
    // mail.
    try {
      ProxyAppServer.getInstance().getDeliveryMgr().exportDeliveryNotesToCSV(null, packingNoteIDs);
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    if (sendByMail) {
      try {
        // the server reports to and ends the process of the callback object it is given
        ProxyAppServer.getInstance().getDeliveryMgr().sendDeliveryNotesByMail(new CallbackObject(), packingNoteIDs);
      } catch (Exception e) {
        ExceptionHandler.handle(e);
      }
    }
  }

  private static ArrayList getIDs(ArrayList processedNotes) {
    ArrayList ids = new ArrayList();
    if (processedNotes == null) {
      return ids;
    }
    // Entries that are neither a PersistentObject nor a Long are dropped. For example, a note with
    // ID 5, the Long 7 and a String give [5, 7].
    for (Iterator it = processedNotes.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof PersistentObject) {
        ids.add(Long.valueOf(((PersistentObject) o).getID()));
      } else if (o instanceof Long) {
        ids.add(o);
      }
    }
    return ids;
  }
}
