/*
 * Loads from the server the notes to print and numbers the repeats of each note. It stores those
 * pairs on the server as report parameters, then prints or previews WiperSticker.rpt against them.
 * The report receives only a language code and the run ID under which the pairs were stored.
 */
package obvatia.forms.delivery;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Prints the wiper box stickers of delivery notes. The server gives the notes with wiper boxes (for
 * some companies a note once per box); each becomes a sticker, numbered per note.
 */
public class PrintWiperSticker {

  private static final Logger logger = Logger.getLogger(PrintWiperSticker.class);

  private static final String REPORT_NAME = "WiperSticker.rpt";

  /**
   * @param packingNoteIDs the keys (Long) of the notes
   * @param print true: straight to the printer, false: preview
   */
  public void printStickers(ArrayList packingNoteIDs, boolean print) {
    try {
      ArrayList notes = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNotesForWiperSticker(packingNoteIDs);
      // When no note has wiper boxes, nothing is shown or printed and only a debug line is
      // written.
      if (notes == null || notes.isEmpty()) {
        logger.debug("No wiper stickers for the notes " + packingNoteIDs);
        return;
      }

      ArrayList parameters = new ArrayList();
      // Counts the rows seen per note so far; e.g. notes 7, 7, 9 give the pairs (7,1), (7,2),
      // (9,1).
      HashMap<Long, Integer> copyPerNote = new HashMap<Long, Integer>();
      for (Object o : notes) {
        PackingNote pn = (PackingNote) o;
        Integer copy = copyPerNote.get(pn.getID());
        int copyNumber = copy == null ? 1 : copy.intValue() + 1;
        copyPerNote.put(pn.getID(), copyNumber);
        parameters.add(new ReportParam(pn.getID(), copyNumber));
      }

      ReportEngineNew ren = new ReportEngineNew(REPORT_NAME);
      Language language = null;
      // The user's language is used when its descriptions are translated, otherwise the language
      // of the current plant; either one is reloaded from the server to get its code.
      if (ABSSettings.getCurrentLanguage().isTranslateDescription()) {
        language = ABSSettings.getCurrentLanguage();
      } else {
        language = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
      }
      language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
      ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
      // The run ID must be set before printing, because it is how the report finds the stored
      // pairs.
      long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
      ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

      if (print) {
        PrintingEngineManager.getInstance().print(ren);
      } else {
        PrintingEngineManager.getInstance().printPreview(ren);
      }
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }
}
