/*
 * Declares the data access for the contents of unique OR packs, on top of IPersistenceDelegate for
 * UniqueORPackContents. It covers assembly, lot number checks and listing contents for assembly.
 */
package obvatia.dal.ors;

import java.util.ArrayList;
import obvatia.dto.ors.DTOAssemblePackContents;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.ors.UniqueORPackContents;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueORPackContents extends IPersistenceDelegate<UniqueORPackContents> {

	public int countUniqueORPackUniqueContentsCreatedForUniqueItemInPack(Transaction trans, short packSequence, long uniqueItemID) throws ServerArchipelException;
	public void assembleORPackContents(Transaction trans, UniqueORPackContents uniqueORPackContents, UniqueItemScanInfo uisi) throws ServerArchipelException;
	/**
	 * These two overloads differ only in parameter type. Java picks one by the argument's
	 * compile-time type, so a UniqueORPackContents held in a PersistentObject variable goes to
	 * this first one.
	 */
	public long addUniqueORPackContents(Transaction trans, PersistentObject uniqueORPackContents) throws ServerArchipelException;
	public long addUniqueORPackContents(Transaction trans, UniqueORPackContents uniqueORPackContents) throws ServerArchipelException;
	/**
	 * Both lot number checks return an int; only this one also takes a pack contents id.
	 */
	public int lotNumberDefined(Transaction trans, long packContentsID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException;
	public int lotNumberDefinedForPackContent(Transaction trans, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException;
	public void stopAssembleORPackContents(Transaction trans, long uniqueORPackID) throws ServerArchipelException;
	/**
	 * The delivery date parameter is declared as java.util.Date, not java.sql.Date.
	 */
	public ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(Transaction trans, long uniqueORPackID, long productID, java.util.Date deliveryDateSql) throws ServerArchipelException;

}
