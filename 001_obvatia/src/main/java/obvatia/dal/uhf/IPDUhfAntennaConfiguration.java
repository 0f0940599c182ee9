/*
 * Persistence contract for UhfAntennaConfiguration, built on IPDPOChild and declaring no methods
 * of its own.
 */
package obvatia.dal.uhf;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.uhf.UhfAntennaConfiguration;
import obvatia.dal.IPDPOChild;

public interface IPDUhfAntennaConfiguration extends IPDPOChild<UhfAntennaConfiguration> {



}
