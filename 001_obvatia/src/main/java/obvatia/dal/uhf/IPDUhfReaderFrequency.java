/*
 * Persistence contract for UhfReaderFrequency, built on IPDPOChild and declaring no methods of its
 * own.
 */
package obvatia.dal.uhf;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.UhfReaderFrequency;
import obvatia.dal.IPDPOChild;

public interface IPDUhfReaderFrequency extends IPDPOChild<UhfReaderFrequency> {



}
