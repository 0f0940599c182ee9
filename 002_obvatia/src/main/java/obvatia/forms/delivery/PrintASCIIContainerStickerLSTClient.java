/*
 * Hands container sticker printing for packing notes to the server's delivery manager, either on
 * the calling thread or on a new thread. Every failure goes to ExceptionHandler instead of
 * reaching the caller, so all three methods return normally. The threaded list variant simply runs
 * printStickers, so both list paths share one error handling.
 */
package obvatia.forms.delivery;

import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Prints the ASCII container stickers of LST (one per collo, written by the server for the label
 * printer), at once or on a thread of its own so the screen goes on while they print.
 */
public class PrintASCIIContainerStickerLSTClient {

  /**
   * The stickers of one note; noOfColli below 1 takes the note's number of colli.
   */
  public void printStickersWithinThread(final long packingNoteID, final int noOfColli) {
    Thread t = new Thread() {
      public void run() {
        try {
          ProxyAppServer.getInstance().getDeliveryMgr().printASCIIContainerStickerLST(packingNoteID, noOfColli);
        } catch (Exception e) {
          ExceptionHandler.handle(e);
        }
      }
    };
    // A daemon thread does not keep the JVM running, so a print still in progress never holds the
    // application open on exit.
    t.setDaemon(true);
    t.start();
  }

  /**
   * The stickers of the notes (keys, Long); noOfColli below 1 takes each note's number of colli.
   */
  public void printStickers(ArrayList packingNoteIDs, int noOfColli) {
    try {
      ProxyAppServer.getInstance().getDeliveryMgr().printASCIIContainerStickerLST(packingNoteIDs, noOfColli);
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  /**
   * As printStickers, on a thread of its own.
   */
  public void printStickersWithinThread(final ArrayList packingNoteIDs, final int noOfColli) {
    Thread t = new Thread() {
      public void run() {
        printStickers(packingNoteIDs, noOfColli);
      }
    };
    t.setDaemon(true);
    t.start();
  }
}
