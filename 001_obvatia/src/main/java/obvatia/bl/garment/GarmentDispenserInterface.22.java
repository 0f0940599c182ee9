package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import java.io.IOException;
import java.util.ArrayList;

public class GarmentDispenserInterface extends MethodObject
{
	// ----------------- readPersonalNumber ---------------------
	private Object readPersonalNumber(	String _str,
										CustomerGarmentDispenser customerGarmentDispenser)
	{
		// -1 marks an empty or non-numeric wearer number when numbers are used.
		long ____wearer=-1;
		
		if ((_str !=null)&&(!_str.isEmpty()))
		{
			try {
			      ____wearer=Long.parseLong(_str);
			} catch (NumberFormatException t) { ____wearer=-1; }
			if (customerGarmentDispenser.useWearerNumber()) return (Long)____wearer;
			                                                return (String)_str;
		}
		else
		{
			if (customerGarmentDispenser.useWearerNumber()) return (Long)____wearer;
			                                                return (String)"";
		}
    }

	// ----------------- isEmptyPersonalNumber ---------------------
	private boolean isEmptyPersonalNumber(	Object _obj,
											CustomerGarmentDispenser customerGarmentDispenser)
	{
		// The object must come from readPersonalNumber with the same dispenser setting, or the
		// cast fails.
		if (customerGarmentDispenser.useWearerNumber()) return (((Long)_obj)==-1);
		                                                return (((String)_obj).isEmpty());
    }

	private String getStrUnimat(int prev,int next,String impLine)
	{
				  if (prev <  0)                 return("");
				  if (prev+2>   impLine.length()) return ("");
				  if ((impLine==null)||(impLine.equals(""))) return ("");
				  // Returns the trimmed text between prev+2 and next-1; prev=3, next=10 gives
				  // characters 5 to 8.
				  if ((next<   1)||(prev+2>=next-1)) return ("");
					          else            return(impLine.substring(prev+2,next-1).trim());
	}

	private ArrayList custImported=null;
	
   /**
    * Accumulates per customer, reusing contractWeeksLeft as the line count and custInterfaceID as
    * the error count.
    */
   private void addCustlines(long custID, long nrLines,long nrError)
   {
		Customer c= new Customer(custID);
		if (custImported == null)
		{
			custImported = new ArrayList();
			c.setContractWeeksLeft(nrLines);
			c.setCustInterfaceID(nrError);
			custImported.add(c);
		}
		else{
			// Matching relies on Customer equality for the same id.
			if (custImported.contains(c))
			{
				int index=custImported.indexOf(c);
				Customer cobj=(Customer)custImported.get(index);
				c.setContractWeeksLeft(cobj.getContractWeeksLeft()+nrLines);
				c.setCustInterfaceID(cobj.getCustInterfaceID()+nrError);
				// The merged entry is removed and appended, so an updated customer moves to the
				// end of the list.
				custImported.remove(cobj);
				custImported.add(c);
			}else{
					c.setContractWeeksLeft(nrLines);
					c.setCustInterfaceID(nrError);
					custImported.add(c);
				}
			}
	};

	ABSResourceBundle res;
	
	private void writeCustomerImportError(ScheduledProcessLogFile log,Customer customer) throws IOException, ServerArchipelException
	{
		// The blank lines frame the message in the ASCII file only.
		log.addMessageLineOnlyInASCIIfile("");
		log.addMessageLinePlusNewLine(">>>"
							   +res.getString("Customer")
							   +" "
							   +customer.getNumber()
							   +" "
							   +customer.getName());
		log.addMessageLineOnlyInASCIIfile("");
	};
}
