package obvatia.bl.garment;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GarmentDispenserInterface extends MethodObject
{
    private HelperService         helperService;
    private IPDUniqueItemNonPool  pdUniqueItemNonPool;
    private IPDNonUniqueItem      pdNonUniqueItem;
    private IPDBusinessUnit       pdBusinessUnit;
    private IPDLocker             pdLocker;
    private IPDPlant              pdPlant;
    ABSResourceBundle             res;
    private boolean hasProcessedErrors = false;

    private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, Customer customer) throws IOException, ServerArchipelException
    {
        // The customer block is written before the line details so the error entry follows its
        // customer heading.
        writeCustomerImportError(log, customer);
        writeImportError(log, nrLine, line, transaction, rejectedReason, false);
    }

    private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning, Customer customer) throws IOException, ServerArchipelException
    {
        writeCustomerImportError(log, customer);
        writeImportError(log, nrLine, line, transaction, rejectedReason, isWarning);
    }

    private void writeImportError(MyLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning) throws IOException
    {
        if (isWarning)
        {
            log.write(ABSUtil.rightPad(res.getString("Warning_in_line"), 30,' ') + " : " + String.valueOf(nrLine));
        }
        else
        {
            log.write(ABSUtil.rightPad(res.getString("Error_in_line"), 30,' ') + " : " + String.valueOf(nrLine));
        }
        log.write(ABSUtil.rightPad(res.getString("Original_line"), 30,' ') + " : " + line);
        log.write(ABSUtil.rightPad(res.getString("Transaction"), 30,' ') + " : " + transaction);

        if (isWarning)
        {
            log.write(ABSUtil.rightPad(res.getString("Warning_Mgs"), 30,' ') + " : " + rejectedReason);
        }
        else
        {
            log.write(ABSUtil.rightPad(res.getString("Rejected_Reason"), 30,' ') + " : " + rejectedReason);
        }
        log.write("");
    }

    private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason) throws IOException, ServerArchipelException
    {
        writeImportError(log, nrLine, line, transaction, rejectedReason, false);
    }

    private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning) throws IOException, ServerArchipelException
    {
        // Warnings never clear an earlier error: once set by an error, the flag stays true for the
        // rest of this object's life.
        hasProcessedErrors = !isWarning ? true : hasProcessedErrors;

        // The blank separator goes only to the ASCII file; the numeric second argument on the
        // lines below is passed as 2 for warnings and 3 for errors.
        log.addMessageLineOnlyInASCIIfile("\r\n");

        if (isWarning)
        {
            log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Warning_in_line"), 30,' ') + " : " + String.valueOf(nrLine),2);
        }
        else
        {
            log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Error_in_line"), 30,' ') + " : " + String.valueOf(nrLine),3);
        }
        log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Original_line"), 30,' ') + " : " + line);
        log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Transaction"), 30,' ') + " : " + transaction);

        if (isWarning)
        {
            log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Warning_Mgs"), 30,' ') + " : " + rejectedReason,2);
        }
        else
        {
            log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Rejected_Reason"), 30,' ') + " : " + rejectedReason,3);
        }
    }

    // lowest sequence number not yet used by any garment of the wearer inventory
    private int getNextSequenceWI(Transaction trans, long wearerInventoryID)
    throws ServerArchipelException
    {
        // Gaps count as free numbers: the first number from 1 up that neither list holds is
        // returned. With used sequences {1,2,4} (three garments) the loop returns 3.
        ArrayList nuSequences = pdNonUniqueItem.getUsedSequencesWI(trans, wearerInventoryID);
        ArrayList uSequences = pdUniqueItemNonPool.getUsedSequencesWI(trans, wearerInventoryID);
        int totGarments = nuSequences.size() + uSequences.size();
        for (int i = 1; i <= totGarments; i++)
        {
            if ((!uSequences.contains(i)) &&
                    (!nuSequences.contains(i)))
            {
                return i;
            }
        }
        // Only reached when 1..total are all taken, so the next number after the count is unused.
        // No garments gives 1.
        return totGarments + 1;
    }

    private ArrayList scanStatuses = null;

    private Status getStatus(String code)
    {
        // Statuses must be loaded before any lookup; an empty or null list is treated as a setup
        // fault and thrown rather than returning null.
        if ((scanStatuses == null) || (scanStatuses.size() == 0))
        {
            throw new UnsupportedOperationException("No SCAN STATUS FOUND !!!");
        }

        for (Iterator it = scanStatuses.iterator(); it.hasNext();)
        {
            Status status = (Status) it.next();
            if (status.getCode().equals(code))
            {
                return status;
            }
        }
        // An unknown code throws instead of returning null, so callers never get a null status.
        throw new IllegalArgumentException("No SCAN STATUS of code " + code + " FOUND !!!");
    }

    private String getLegacyCode(Transaction trans, String code, int table)
    {
        // Null and empty codes are returned as they came in, without a database lookup.
        if (code == null || code.equals(""))
        {
            return code;
        }

        String rtn = "";
        String[] codeFld =
        {
                "CODE"
        };
        String[] codeVal =
        {
                code
        };
        String tableName = "";
        String fldName = "";
        // Table 1 maps product codes; every other value maps size codes.
        if (table == 1)
        {
            tableName = "PRODUCT";
            fldName   = "LEGACYPRODUCTCODE";
        }
        else
        {
            tableName = "SIZEDEFINITION";
            fldName   = "LEGACYSIZECODE";
        }

        try
        {
            rtn = (String)HelperService.getObjectByCode(trans, tableName, fldName, 1, codeFld, codeVal);
        }
        catch (Exception ex)
        {
            rtn = "";
        }
        // A missing or empty legacy value also falls back to the given code, so the result is
        // never empty for a non-empty input.
        if (rtn == null || rtn.equals(""))
        {
            rtn = code;
        }

        return rtn;
    }

    public void releaseLockers(Transaction trans, ArrayList employmentList)
    {
        if(employmentList == null || employmentList.size() <= 0)
            return;

        WearerEmployment firstWe = null;
        // Picks the employment with sequence 1; if none has it, the last element of the list is
        // used.
        for (Iterator it = employmentList.iterator(); it.hasNext(); )
        {
            firstWe = (WearerEmployment) it.next();
            if(firstWe.getSequenceNumber() == 1){
                break;
            }
        }
        if(firstWe.getLocker()!=null){
            boolean noWeLinked = true;
            for (Iterator it = employmentList.iterator(); it.hasNext(); )
            {
                WearerEmployment we = (WearerEmployment) it.next();
                // The locker is freed only if no other employment in the list points at the same
                // locker ID.
                if(we.getSequenceNumber() != 1 && we.getLocker().getID() == firstWe.getLocker().getID()){
                    noWeLinked = false;
                    break;
                }
            }
            if(noWeLinked){
                // Status 1 is set together with clearing the connected wearer employment; a store
                // failure is only logged and the reference is still cleared below.
                firstWe.getLocker().setLockerStatus((short) 1);
                firstWe.getLocker().setConnectedWearerEmp(null);
                try
                {
                    pdLocker.store(trans, firstWe.getLocker());
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
                }
            }
            // The link on the employment is removed even when the locker stays in use by another
            // employment.
            firstWe.setLocker(null);

        }
    }
    /**
     * Cache of loaded business units keyed by ID, shared by every item this object loads, so each
     * unit and its plant are read once.
     */
    private HashMap<Long, BusinessUnit> allBus = new HashMap<Long, BusinessUnit>();
    private void loadBusinessUnit(Transaction trans,UniqueItem ui) throws ServerArchipelException
    {
        long buId = ui.getBusinessUnit().getID();
        Long key = new Long(buId);
        BusinessUnit value = allBus.get(key);
        if(value == null)
        {
            value = new BusinessUnit(buId);
            pdBusinessUnit.loadInfo(trans,value);

            pdPlant.loadInfo(trans,value.getPlant());

            allBus.put(key,value);
        }
        // The item is given the cached instance, so items of the same unit share one object.
        ui.setBusinessUnit(value);
    }

    private Date getSQLDateFromString(String input)
    {
        java.util.Date result = null;
        // Expects eight digits such as 20240131. The format is lenient by default, so out-of-range
        // parts roll over instead of failing; unparseable text yields null.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        try
        {
            result = df.parse(input);
        }
        catch (ParseException pex)
        {
            result = null;
        }

        if (result != null)
        {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(result);
            return new java.sql.Date(cal.getTime().getTime());
        }
        else
        {
            return null;
        }
    }

}
