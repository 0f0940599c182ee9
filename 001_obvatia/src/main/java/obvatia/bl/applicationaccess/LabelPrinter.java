/*
 * A persistent label printer of a plant, with its code, the directory and generate mode for print
 * files, and the engine its labels are made for. PrintQueue and PrintQueueResidentialItem each
 * point at one through IPrintQueue.getLabelPrinter.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.plant.Plant;

import obvatia.bl.PersistentObject;

public class LabelPrinter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LabelPrinter() {
		super();
	}

	/**
	 * Sets only the ID after the no-arg constructor, so every other field keeps its default.
	 */
	public LabelPrinter(long id) {
		this();
		setID(id);
	}

	/**
	 * The generate mode is a plain int; LabelPrintersManagerCommon.getLabelsFileName takes a value
	 * of this kind as its generatePrintFile part.
	 */
	private int generatePrintFile;
	private String printDirectory;
	private String code;
	private LabelPrintEngine labelPrintEngine;

	public int getGeneratePrintFile() {
		return generatePrintFile;
	}

	public void setGeneratePrintFile(int generatePrintFile) {
		this.generatePrintFile = generatePrintFile;
	}

	public String getPrintDirectory() {
		return printDirectory;
	}

	public void setPrintDirectory(String printDirectory) {
		this.printDirectory = printDirectory;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public LabelPrintEngine getLabelPrintEngine() {
		return labelPrintEngine;
	}

	public void setLabelPrintEngine(LabelPrintEngine labelPrintEngine) {
		this.labelPrintEngine = labelPrintEngine;
	}

	private Plant plant;

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

}
