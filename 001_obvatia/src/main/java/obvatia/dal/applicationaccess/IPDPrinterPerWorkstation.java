/*
 * Generic persistence delegate for PrinterPerWorkstation, declaring no operations of its own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPrinterPerWorkstation extends IPersistenceDelegate<PrinterPerWorkstation> {
}
