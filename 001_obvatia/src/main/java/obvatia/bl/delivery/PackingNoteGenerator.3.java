package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

/**
 * Holds only this convenience overload of generatePackingNotes; any ServerArchipelException raised
 * by the full overload propagates unchanged.
 */
public class PackingNoteGenerator extends MethodObject
{

  // Delegates to the full overload with "" and "ZZZZZZZZZZ" as the last two arguments
  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, 
    long businessUnitID, ArrayList distributionPoints,
    Date deliveryDate, Date productionDate, java.sql.Time packDeadlineDate, 
    boolean isCalledFromDeliveryVarForm, String dialogCode, boolean isCalledFromPDA,
    int deliveriesType, String reference, 
    int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress,
    String pnRemark, String dnRemark) throws ServerArchipelException
  {
    // The last two arguments are fixed: an empty string and a ten-character run of 'Z'. Callers of
    // this overload cannot choose them, so any caller needing other values must call the full
    // overload directly.
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, 
      deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm,
      dialogCode, isCalledFromPDA, deliveriesType, reference, 
      ssRestrictGeneratePN, generatePackingNotesForRouteInProgress,
      pnRemark, dnRemark, 
      "", "ZZZZZZZZZZ");
   }
  
  
  }
