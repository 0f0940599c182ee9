/*
 * Exports purchase orders to supplier files in one of two layouts, chosen per order from its
 * supplier's file layout code. exportOrders splits the headers by that code: code 1 goes to a
 * fixed-width text file that is appended to, and code 2 gets one comma-separated file per order.
 * For each order a content builder loads its lines through pdPurchaseOrderLine with the shared
 * transaction and formats them into one string. The builder sets poPrinted when the order has at
 * least one line, and the export loop reads that flag to count exported orders. The output charset
 * comes from the EXPORTCHARSET plant setting, read once in the constructor; progress, totals and
 * errors go to the optional progress listener.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportToRedKapVFast extends MethodObject {

    //resource bundle
    private ABSResourceBundle res;

    //utility constants
    public static final String CRLF = "\r\n";
    public static final String CR = "\r";
    public static final String LF = "\n";
    private static final String BLANK = " ";
    /**
     * Field separator of the web ordering layout; SizeCodeSplit returns it alone for an empty or
     * unmatched size, so every line keeps four fields.
     */
    private static final String SEPARATOR = ",";

    //used classes
    private ProxyCallbackProgressListener proxyPL;

    //transaction for data acces
    private Transaction trans;

    /**
     * Name of the VFast file; every VFast export appends to this one file in the export directory
     * instead of creating a new file.
     */
    String fileName = "IMPORD.TXT";

    /**
     * Charset name used by both writers; it is filled in by the constructor from the EXPORTCHARSET
     * setting.
     */
    protected String charsetName = "";

    private IPDPurchaseOrderLine pdPurchaseOrderLine;

    /**
     * Instance state shared between the export loops and the content builders: the builders only
     * ever set it to true, so each loop must reset it before building an order.
     */
    private boolean poPrinted = false;

    /**
     * Constructor.
     * @param session Session
     * @param trans Transaction
     * @param proxyPL ProxyCallbackProgressListener
     * @throws ServerArchipelException
     */
    public ExportToRedKapVFast(Session session, Transaction trans,
            ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {

        this.trans = trans;
        this.proxyPL = proxyPL;

        //init resource bundle
        res = ABSResourceBundle.getBundle("ExportToRedKapVFast_Res",
                new Locale(session.getCurrentLanguage().getCode().toLowerCase(),
                           Locale.getDefault().getCountry()));

        int chset = 0;

        // The setting is read for the plant of the session's current business unit; any failure is
        // only logged and 0 is used, so construction does not fail over a missing setting.
        try {
            chset = AppServer.getInstance().
                    getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                                       "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    //log
                    res.getString("msgErrorGettingSystemSetting") + " " +
                    "EXPORTCHARSET");
            //set default charset
            chset = 0;
        }
        // Maps the numeric setting to a charset name; both export methods check that name with
        // Charset.forName before touching the file system.
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);

    }

    /**
     * Writes the given orders to IMPORD.TXT in exportPath in the VFast layout. Every element of
     * pos must be a PurchaseOrderHeader, or the cast fails and the error goes to the generic
     * handler. Errors are sent to the listener and passed to ExceptionHandlerServer.handle, while
     * a cancellation is only logged.
     */
    public void exportOrdersVFast(ArrayList pos, String exportPath) throws
            ServerArchipelException {

        //file writer for headers
        FileOutputStream fosPO = null;
        OutputStreamWriter oswPO = null;

        try {
            // fails early if the configured charset is not supported
            Charset.forName(charsetName);
            //exist destination path?
            File dir = new File(exportPath);
            // mkdirs also creates missing parent directories; a false result ends the export
            // before any file is opened.
            if (!dir.exists()) {
                boolean isCreated = dir.mkdirs();
                if (!isCreated) {
                    throw new ServerArchipelException("Error creating file!");
                }
            }
            //create and init writers
            File filePO = new File(exportPath, fileName);
            // true opens the file in append mode, so content from earlier exports stays and the
            // new orders follow it.
            fosPO = new FileOutputStream(filePO.getAbsolutePath(), true);
            oswPO = new OutputStreamWriter(fosPO,charsetName);

            if (proxyPL != null) {
                proxyPL.setNoOfSubunitsBar(pos.size());
            }

            String poContent = "";
            int cou = 0;
            Iterator it = pos.iterator();
            while (it.hasNext()) {
                PurchaseOrderHeader po = (PurchaseOrderHeader)it.next();
                // Reset for each order, because getPOContent only sets the flag when the order has
                // lines.
                poPrinted = false;
                poContent = "";
                // Layout byte 1 is passed to the line query. An order with no lines yields an
                // empty string, writes nothing and is not counted, yet the progress bar still
                // advances for it.
                poContent = getPOContent(proxyPL, po.getID(), (byte) 1);
                oswPO.write(poContent);
                if(poPrinted)cou++;
                if (proxyPL != null) {
                    proxyPL.incrementSubUnitsBar();
                }


            }

            //closing writers
            if (oswPO != null) {
                // The writer is closed before the stream so that its buffered characters are
                // encoded and written out; both are nulled so the finally block does not close
                // them again.
                oswPO.close();
                oswPO = null;
            }

            if (fosPO != null) {
                fosPO.close(); //it exports the file now!
                fosPO = null;
            }

            if (proxyPL != null) {
                //Total exported: : 0
                String msgTotal = res.getString("msgTotalExported") + " " +
                        ABSUtil.LeftPad(String.valueOf(cou), 12, ' ');
                proxyPL.setMessage(msgTotal);
                proxyPL.setMessage(ExportToRedKapVFast.CRLF);
            }

        } catch (ProcessCancelledException pce) {
            // A cancellation is only logged; no error message goes to the listener and nothing is
            // passed to ExceptionHandlerServer.handle.
            ExceptionHandlerServer.handleWithLogOnly(pce,
                    res.getString("msgErrorExporting"));
         } catch (Exception ex) {

            if (proxyPL != null) {
                //Error <error>
                proxyPL.setErrorMessage(res.getString("msgError") + " " +
                                        ex.getMessage());
            }

            ExceptionHandlerServer.handle(ex);
        } finally {

           try {
                // Streams are still non-null here only when an exception left them open.
                if (oswPO != null) {
                    oswPO.close();
                }
                if (fosPO != null) {
                    fosPO.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

         }


    }

    /**
     * Writes each given order to its own CSV file in exportPath in the web ordering layout, with
     * the same error, cancellation and progress handling as exportOrdersVFast.
     */
    public void exportOrdersWebOrdering(ArrayList pos, String exportPath) throws
            ServerArchipelException {

        //file writer for headers
        FileOutputStream fosPO = null;
        OutputStreamWriter oswPO = null;

        try {
            // fails early if the configured charset is not supported
            Charset.forName(charsetName);
            //exist destination path?
            File dir = new File(exportPath);
            if (!dir.exists()) {
                boolean isCreated = dir.mkdirs();
                if (!isCreated) {
                    throw new ServerArchipelException("Error creating file!");
                }
            }

            if (proxyPL != null) {
                proxyPL.setNoOfSubunitsBar(pos.size());
            }


            String poContent = "";
            int cou = 0;
            Iterator it = pos.iterator();
            while (it.hasNext()) {
                PurchaseOrderHeader po = (PurchaseOrderHeader)it.next();
                //create and init writers
                File filePO = new File(exportPath, "PO" + formatNumber(po.getPurchaseOrderNumber(),6) + ".CSV" );
                // false opens the file for overwrite, so exporting the same order again replaces
                // its file. The file is created even when the order has no lines, and it is then
                // left empty.
                fosPO = new FileOutputStream(filePO.getAbsolutePath(), false);
                oswPO = new OutputStreamWriter(fosPO,charsetName);
                FileDescriptor fd = fosPO.getFD();
                poPrinted = false;
                poContent = "";
                // Layout byte 2 selects the lines for the web ordering layout.
                poContent = getPOContentForWebOrdering(proxyPL, po.getID(), (byte) 2);
                oswPO.write(poContent);
                fosPO.flush();
                fd.sync();
                oswPO.flush();
                oswPO.close();
                fosPO.close(); //it exports the file now!
                if(poPrinted)cou++;
                if (proxyPL != null) {
                    proxyPL.incrementSubUnitsBar();
                }
                

            }



            //closing writers
            if (oswPO != null) {
                // After the loop these fields hold the last order's streams, which are already
                // closed; closing them again has no effect, and nulling them keeps the finally
                // block from repeating it.
                oswPO.close();
                oswPO = null;
            }

            if (fosPO != null) {
                fosPO.close();
                fosPO = null;
            }

            if (proxyPL != null) {
                //Total exported: : 0
                String msgTotal = res.getString("msgTotalExported") + " " +
                        ABSUtil.LeftPad(String.valueOf(cou), 12, ' ');
                proxyPL.setMessage(msgTotal);
                proxyPL.setMessage(ExportToRedKapVFast.CRLF);
            }

        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.handleWithLogOnly(pce,
                    res.getString("msgErrorExporting"));
         } catch (Exception ex) {

            if (proxyPL != null) {
                //Error <error>
                proxyPL.setErrorMessage(res.getString("msgError") + " " +
                                        ex.getMessage());
            }

            ExceptionHandlerServer.handle(ex);
        } finally {

           try {
                if (oswPO != null) {
                    oswPO.close();
                }
                if (fosPO != null) {
                    fosPO.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

         }


    }


    /**
     * Splits the orders by supplier file layout and runs each layout's export on its own group, in
     * the same exportPath.
     */
    public void exportOrders(ArrayList pos, String exportPath) throws
         ServerArchipelException {

        ArrayList FL_VFast = new ArrayList();
        ArrayList FL_WebOrdering = new ArrayList();

        // Separate the array() per file layout

        Iterator it = pos.iterator();
        while (it.hasNext()) {
            PurchaseOrderHeader po = (PurchaseOrderHeader)it.next();
            // Layout codes other than 1 and 2 match no case, so those orders are skipped without a
            // message.
            switch (po.getSupplier().getFileLayout()) {
            case 1:
                FL_VFast.add(po);
                break;
            case 2:
				FL_WebOrdering.add(po);
				 break;
		  }

		}
		// The VFast group is exported before the web ordering group, and each export runs only if
		// its group is non-empty.
		if (FL_VFast.size() > 0)
			 exportOrdersVFast(FL_VFast,exportPath);
		if (FL_WebOrdering.size() > 0)
			 exportOrdersWebOrdering(FL_WebOrdering, exportPath);
	 }


    /**
     * Get PO content for the web ordering file layout.
     */
    private String getPOContentForWebOrdering(ProxyCallbackProgressListener proxyPL,
            long id, byte fileLayout) throws ServerArchipelException {

        // Loads the order's lines through the shared transaction, using the layout byte as a
        // filter.
        ArrayList<PurchaseOrderLine> lines = this.pdPurchaseOrderLine.getLinesForRedKapVFastExport(
                this.trans,
                id,
                fileLayout);

        // Without lines the order produces no text and poPrinted stays false.
        if (lines == null || lines.size() == 0) {
            return "";
        }
        boolean spus = false;


        // Each order line becomes "code,size1,size2,qty", where qty is ordered minus cancelled;
        // e.g. product AB12 in size 32/34 with 10 ordered and 2 cancelled gives AB12,32,34,8.
        StringBuilder hlpStr = new StringBuilder("");
        PurchaseOrderLine line = null;

        //write date for purch.order lines
        Iterator<PurchaseOrderLine> it = lines.iterator();
        while (it.hasNext()) {
            line = it.next();

            // On the first line only, the listener gets the order number and poPrinted is set, so
            // each order is announced and counted once.
            if (!spus) {
                if (proxyPL != null) {
                    //Exporting Order <pono>
                    proxyPL.setMessage(res.getString("msgExportingPO") + " " +
                                       ABSUtil.LeftPad(String.valueOf(line.getPurchaseOrderHeader().getPurchaseOrderNumber()), 12, ' '));
                }
                spus = true;
                this.poPrinted = true;

            }

            //Append string data
            ABSUtil.concatenateStringsToStringBuilder(hlpStr, new String[] {
                                              line.getSupplierProductCode(),
                                              SEPARATOR,
											  SizeCodeSplit(line.getSupplierSizeCode()),
                    SEPARATOR,
                    String.valueOf(line.getQuantityOrdered()-line.getQuantityCancelled()),
                    CRLF});

        }
		 // The order number is read from the last line and inserted in front as a header line, so
		 // the content starts with the number followed by one line per order line.
		 if(line!=null) {
					hlpStr.insert(0,line.getPurchaseOrderHeader().getPurchaseOrderNumber() + CRLF);
		 }
         return hlpStr.toString();
    }

    /**
     * Splits a size code into two comma-separated parts. "32/34" gives "32,34", "M" gives "M,",
     * and null or empty gives ",".
     */
    private String SizeCodeSplit(String sc) {
		if(sc==null || sc.equals("")) return SEPARATOR;
		try {
			// Group 1 is the first alphanumeric run and group 2 any run of separator characters.
			// Group 3 is the next alphanumeric run, which may be empty. find allows a match after
			// leading characters, so "-L" gives "L,".
			String patternStr = "([0-9a-zA-Z]+)([-+/\\| ,]*)([0-9a-zA-Z]*)";
			Pattern pattern = Pattern.compile(patternStr);

			// Now create matcher object.
			Matcher matcher = pattern.matcher(sc);
			// Find the first occurrence
			if(!matcher.find() ) return SEPARATOR;

            // Groups 1 and 3 hold only letters and digits, so the result always has exactly one
            // comma.
            return matcher.group(1) + SEPARATOR + matcher.group(3);
		} catch (Exception ex) {
			return SEPARATOR;
		}
	}

    /**
     * Get PO content for the VFast file layout.
     */
    private String getPOContent(ProxyCallbackProgressListener proxyPL,
            long id, byte fileLayout) throws ServerArchipelException {

        // Builds fixed-width VFast records: a 6-character order number, a 7-character quantity
        // ordered (cancellations are not subtracted), a 7-character product code, and two
        // 3-character size parts, followed by CRLF.
        ArrayList lines = this.pdPurchaseOrderLine.getLinesForRedKapVFastExport(
                this.trans,
                id,
                fileLayout);

        if (lines == null || lines.size() == 0) {
            return "";
        }
        boolean spus = false;


        StringBuilder hlpStr = new StringBuilder("");
        PurchaseOrderLine line = null;

        //write date for purch.order lines
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            line = (PurchaseOrderLine)it.next();

            if (!spus) {
                if (proxyPL != null) {
                    //Exporting Order <pono>
                    proxyPL.setMessage(res.getString("msgExportingPO") + " " +
                                       ABSUtil.LeftPad(String.valueOf(line.getPurchaseOrderHeader().getPurchaseOrderNumber()), 12, ' '));
                }
                spus = true;
                this.poPrinted = true;

            }

            //Append string data
            ABSUtil.concatenateStringsToStringBuilder(hlpStr, new String[] {
                                              formatNumber(line.getPurchaseOrderHeader().getPurchaseOrderNumber(),6),

                    formatNumber(line.getQuantityOrdered(), 7),
                    formatString(line.getSupplierProductCode(), 7),
                    formatString(extractSize(line.getSupplierSizeCode(),1), 3),
                    formatString(extractSize(line.getSupplierSizeCode(),2), 3),
                    CRLF});

        }
        return hlpStr.toString();
    }

    /**
     * Pads str on the right with spaces to len and cuts off anything longer; null becomes len
     * spaces, and "ABCDEFGHI" with len 7 gives "ABCDEFG".
     */
    private String formatString(String str, int len) {
        if (str == null) {
            return formatString("", len);
        }
        //supply right string padded with space to necessary length
        String hlp = ABSUtil.rightPad(str, len, ' ');
        //if necessary we cut the string
        if (hlp.length() > len) {
            hlp = hlp.substring(0, len);
        }
        return hlp;
    }


    /**
     * Right-aligns nr in a field of len characters by padding it on the left with spaces; 42 with
     * len 6 gives "    42".
     */
    private String formatNumber(long nr, int len) {
        String hlp = String.valueOf(nr);
         hlp = hlp.trim();
        //supply spaces before number to make up necessary length
        hlp = ABSUtil.LeftPad(hlp, len, ' ');
        //if necessary we truncate number from left
        if (hlp.length() > len) {
            // Keeps the rightmost len characters, so 1234567 with len 6 becomes "234567".
            hlp = hlp.substring(hlp.length() - len, hlp.length());
        }
        return hlp;
    }

    /**
     * Splits a size code at its first "/": count 1 returns the part before it and any other count
     * returns the part after it. For "32/34" that gives "32" and "34".
     */
    private String extractSize(String sSize, int count) {
        if (sSize == null || sSize.equals(""))
            return "";
        int i = sSize.indexOf("/");
        if (count == 1) { //return first part of size string...
            // i <= 0 covers a code with no slash and a code starting with one, so "M" gives ""
            // then "M", and "/34" gives "" then "/34".
            if (i <= 0) {
                return "";
            } else {
                return sSize.substring(0, i);
            }
        } else { //take second part of size string...
            if (i <= 0) {
                return sSize;
            } else {
                return sSize.substring(i + 1, sSize.length());
            }
        }

    }

}
