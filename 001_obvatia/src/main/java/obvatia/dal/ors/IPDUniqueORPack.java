/*
 * Declares the data access for unique OR packs, on top of IPersistenceDelegate for UniqueORPack.
 * It covers loading packs onto carts and unloading them, assembly timestamps, lookups by packing
 * note line or sterilization run, recall reports, cancellation and treatment type changes. Every
 * method takes a Transaction from the caller and declares ServerArchipelException; most list
 * results are raw ArrayList.
 */
package obvatia.dal.ors;

import obvatia.dto.ors.DTOORPackStatusControlPacks;

import java.util.ArrayList;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.garment.Stay;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueORPack extends IPersistenceDelegate<UniqueORPack> {

	public boolean validateUIStatusIfUIIsPackContent(Transaction trans, long id) throws ServerArchipelException;
	public ArrayList getUniqueItemsFromUPUC(Transaction trans, long uniqueItemID) throws ServerArchipelException;
	/**
	 * Two loadOnCart overloads: one names the pack by its idCode String and the other passes the
	 * UniqueORPack object. Both carry the same cart, employee, timestamp, stay, status, treatment
	 * type and customer arguments.
	 */
	public void loadOnCart(Transaction trans, long cartID, String idCode, long loadEmployeeID, long assembleEmployeeID, Timestamp loadStartTimestamp, Stay currentCartStay, int loadStatus, long treatmentTypeID, long customerID) throws ServerArchipelException;
	public void loadOnCart(Transaction trans, UniqueORPack uniqueORPack, long cartID, long loadEmployeeID, long assembleEmployeeID, Timestamp loadStartTimestamp, Stay currentCartStay, int loadStatus, long treatmentTypeID, long customerID) throws ServerArchipelException;
	public ArrayList getPacksForRecallSterilizationRun(Transaction trans, long sterilizationRunID) throws ServerArchipelException;
	public ArrayList getORPacks(Transaction trans, SelectionCriteria sc, long deliverToBU, long procBU, int dateSelection, Date date, Date date2) throws ServerArchipelException;
	public ArrayList getORPackContents(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
	public boolean isPackCompleted(Transaction trans, long productPackID, long uniqueORPackID) throws ServerArchipelException;
	public long findUniqueORPackIdForAssemblePackingNoteLine(Transaction trans, long packingNoteLineID) throws ServerArchipelException;
	public ArrayList getAllPacksForSterilizationRun(Transaction trans, long srID) throws ServerArchipelException;
	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(Transaction trans, long uniqueORPackID) throws ServerArchipelException;
	public ArrayList loadPacksPrintRecallReportForSterilizatioRun(Transaction trans, long sterilizationRunID) throws ServerArchipelException;
	public void unloadFromCart(Transaction trans, long uniqueORPackID, long employeeID) throws ServerArchipelException;
	/**
	 * Returns a Timestamp, and the endAssemble flag is its only option.
	 */
	public Timestamp updateAssembleTimestamp(Transaction trans, long uniqueORPackID, boolean endAssemble) throws ServerArchipelException;
	/**
	 * Works on a range given by first and last unique item id Strings plus a cart volume as a
	 * double, and returns a String rather than a count.
	 */
	public String quickLoadORSAssembler(Transaction trans, String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, long loadEmployeeID, long assembleEmployeeID, Timestamp timestamp, Stay stay, int loadStatus, long treatmentTypeID) throws ServerArchipelException;

	/**
	 * Like findUniqueORPackIdForAssemblePackingNoteLine, it maps one id to a pack id returned as a
	 * long.
	 */
	public long findNotDeliveredUniqueORPackIdForPackingNoteLine(Transaction trans, long id) throws ServerArchipelException;
	public void updateColumn(Transaction trans, String tableName, String keyColumn, long keyValue, String columnName, Object value, int sqlType) throws ServerArchipelException;
	/**
	 * The cancel status is passed in as an int together with the reason code, employee and charge
	 * number.
	 */
	public void cancelPack(Transaction trans, long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int cancelStatus) throws ServerArchipelException;

	public ArrayList getCustDepDistribPointForUniqueORPack(Transaction trans, long id) throws ServerArchipelException;
	/**
	 * Returns an int from the treatment type update, unlike the void updates here.
	 */
	public int updateTreatmentType(Transaction trans, long treatmentTypeID, long uniqueORPackID) throws ServerArchipelException;

	public Date getORAssemblyDate(Transaction trans, long id) throws ServerArchipelException;

}
