/*
 * The DAL call writes both files through the two writers and returns how many notes it wrote. Only
 * after that are the notes marked as exported and the caller's transaction committed, so a failure
 * while writing leaves the notes unmarked and commits nothing.
 */
package obvatia.bl.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;

/**
 * The scheduled export of the processed delivery notes of a plant that were not exported yet:
 * a note file (DELNOTES_...) and a line file (DELNOTELINES_...) in the directory of system
 * setting DELNOTEEXPORTDIR; the exported notes are marked and the transaction committed.
 */
public class ExportDeliveryNotes extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportDeliveryNotes.class);

	private final Session session;
	private final Transaction trans;
	private final Plant plant;

	private IPDPackingNote pdPackingNote;

	public ExportDeliveryNotes(Session session, Transaction trans, Plant plant) {
		super();
		this.session = session;
		this.trans = trans;
		this.plant = plant;
	}

	public void exportDeliveryNote() throws Exception {
		String dir = AppServer.getInstance().getStringSettingValue(plant, "DELNOTEEXPORTDIR");
		// Both names share one timestamp so the two files of a run pair up. The timestamp has
		// second resolution, so two runs in the same second produce the same names and the second
		// run overwrites the first run's files.
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
		File noteFile = new File(dir, "DELNOTES_" + stamp + ".TXT");
		File lineFile = new File(dir, "DELNOTELINES_" + stamp + ".TXT");
		long exported;
		// The note file is written as UTF-8, while the FileWriter below uses the platform default
		// charset, so the two files may be encoded differently.
		OutputStreamWriter noteWriter = new OutputStreamWriter(new FileOutputStream(noteFile), "UTF-8");
		try {
			// The nested try blocks close the line writer and then the note writer even when the
			// DAL call throws. An exception leaves both files on disk and skips the marking and
			// the commit.
			FileWriter lineWriter = new FileWriter(lineFile);
			try {
				exported = pdPackingNote.getPackingNotesForExportToDelNote(trans, plant, noteWriter, lineWriter);
			} finally {
				lineWriter.close();
			}
		} finally {
			noteWriter.close();
		}
		// When no notes were exported, both files are deleted and nothing is marked or committed;
		// the results of the deletes are not checked.
		if (exported == 0) {
			noteFile.delete();
			lineFile.delete();
			return;
		}
		pdPackingNote.updateExportedPackingNotes(trans, plant);
		// Commits the transaction passed to the constructor, so the commit also covers anything
		// else the caller did in it.
		trans.commit();
		logger.info(exported + " delivery notes of plant " + plant.getCode() + " exported to " + noteFile.getPath());
	}
}
