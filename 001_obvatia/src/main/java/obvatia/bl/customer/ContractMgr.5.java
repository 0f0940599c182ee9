package obvatia.bl.customer;

import obvatia.bl.AmountPerDay;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.IPOChild;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {
	
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDDepartment pdDepartment;
	private transient IPDCustomer pdCustomer;
	private transient IPDStockCountSchedule pdStockCountSchedule;
	private transient IPDSeason pdSeason;
	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	
	
	
	/**
	 * ProductListPerDistribution points are copied (only 'actual' PDPs) 
	 * from one consumption point to another.
	 * Delivery standards, norm stock levels, rental quantities and temporary 
	 * stops are copied depending on the given flags.
	 * When the consumption points belong to different departments, only the delivery 
	 * standards for days on which the destination department is delivered are kept.
	 */
	public void copyProductListPerDistributionPoint(CallbackObject pl, long fromConsumptionPointID, 
			long toConsumptionPointID, boolean copyDeliveryStandards, boolean copyNormStockLevels, 
			boolean copyRentalQuantities, boolean copyTemporaryStops) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "Consumption Point Logistics", "Copy consumption point logistics", getSession());
			proxyPL.startProcess();
			DistributionPoint fromDip = new DistributionPoint(fromConsumptionPointID);
			DistributionPoint toDip = new DistributionPoint(toConsumptionPointID);
			pdDistributionPoint.loadInfo(trans, fromDip);
			pdDistributionPoint.loadInfo(trans, toDip);
			pdDepartment.loadInfo(trans, fromDip.getDepartment());
			pdDepartment.loadInfo(trans, toDip.getDepartment());
			boolean sameDepartment = fromDip.getDepartment().getID() == toDip.getDepartment().getID();
			pdCustomer.loadInfo(trans, fromDip.getDepartment().getCustomer());
			Customer customer = fromDip.getDepartment().getCustomer();
			boolean usageStandards = customer.getStandardQtyDefinition() == 2;

			// Haal de source en destination standard deliveries op
			StandardDelivery fromSD = 
				(StandardDelivery)pdStandardDelivery.getDeliveryStandard(
						trans, fromDip.getID(), (byte) 1);
			StandardDelivery toSD = 
					(StandardDelivery)pdStandardDelivery.getDeliveryStandard(
							trans, toDip.getID(), (byte) 1);
			
			// Today's date
			Date today = new Date(System.currentTimeMillis() );

			// Load all the standard delivery lines of the standard delviery
			ArrayList<StandardDeliveryLine>	standardDeliveryLines = pdStandardDeliveryLine.loadAll(
					trans, fromSD.getID());
			// Sorting by count sequence keeps the source order, because each copied line later
			// gets the destination's current highest sequence plus one.
			standardDeliveryLines.sort((p1, p2) -> Integer.valueOf(p1.getProductListPerDistrPoint().
					getCountSequence()).compareTo(Integer.valueOf(p2.getProductListPerDistrPoint().getCountSequence())));

			// Load the standard delivery lines of the destination
			ArrayList<StandardDeliveryLine> standardDeliveryLinesTo = pdStandardDeliveryLine.loadAll(
					trans, toSD.getID());
			
			// When the source has no lines, the method returns before the commit. The finally
			// block still ends the progress display and releases the transaction.
			if(standardDeliveryLines == null || standardDeliveryLines.size() == 0) {
				proxyPL.setMessage("No lines found !");
				return;
			}
			proxyPL.setNoOfUnitsBar(standardDeliveryLines.size());
			Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
			while(it.hasNext()) {
				proxyPL.incrementBar();
				boolean Found=false;
				StandardDeliveryLine sdl = it.next();
				ProductListPerDistributionPoint oldPLPDP= sdl.getProductListPerDistrPoint();
				// Only copy the actual lines
				if(ABSUtil.compareSQLDates(sdl.getDateActive(),today) <= 0 && 
						ABSUtil.compareSQLDates(sdl.getDateInactive(), today) >= 0 ) {
					Iterator<StandardDeliveryLine> itx = standardDeliveryLinesTo.iterator();
					while(itx.hasNext()) {
						StandardDeliveryLine sdlTo = itx.next();
						long productID1=sdl.getProductListPerDistrPoint().getProduct().getID();
						long productID2=sdlTo.getProductListPerDistrPoint().getProduct().getID();
						long sizeID1=sdl.getProductListPerDistrPoint().getSizeDefinition().getID();
						long sizeID2=sdlTo.getProductListPerDistrPoint().getSizeDefinition().getID();
						long fmID1=sdl.getProductListPerDistrPoint().getFinishingMethod().getID();
						long fmID2=sdlTo.getProductListPerDistrPoint().getFinishingMethod().getID();
						
						// The destination already has a line for this product, size and finishing
						// method combination, so the source line is reported and not copied.
						if (productID1 == productID2 && sizeID1 == sizeID2 && fmID1 == fmID2) {
							Found = true;
							
							proxyPL.setMessage(getResourceBundle().getString("msgNotCopiedDuplicateFound")
									+ " " + sdl.getProductListPerDistrPoint().getProduct().getCode() 
									+ " / " + sdl.getProductListPerDistrPoint().getSizeDefinition().getCode()
									+ " / " + sdl.getProductListPerDistrPoint().getFinishingMethod().getCode()
									+ ".");
							break;
						}
					}

					if (!Found) {
						try {
							// Adjust the data
							sdl.setStandardDelivery(toSD);
							sdl.setDateActive(today);
							
						
							if (!copyDeliveryStandards) {
								// Indien delivery standards niet overgekopieerd worden, dan deelivery standards op NULL
								// Hierna worden de standards in elk geval niet gekopieerd.
								sdl.setAllAmounts(null);
							} else {
								// Indien delivery standards overgekopieerd worden dan controleren 
								// of het om verschillende afdelingen gaat.
								// Indien verschillende afdelingen dan de eigen levering gebruiken om 
								// op een bepaalde dag leveringsstandards weg te laten.
									
								if(!sameDepartment && !usageStandards) {
									// Retrieve the old AmountPerDay items
									// Create a new array
									// Copy only those days on which there is actually a delivery in the toDip
									// Store the new list in the current StandardDeliveryLine
									ArrayList<AmountPerDay> amounts = sdl.getAllAmounts();
									if(amounts != null) {
										ArrayList<AmountPerDay> newAmounts = new ArrayList<AmountPerDay>();
										Iterator<AmountPerDay> it1 = amounts.iterator();
										while(it1.hasNext()) {
											AmountPerDay am = it1.next();
											// Keeps only the day amounts for days on which the
											// destination department is delivered. For example,
											// amounts for days 1, 3 and 5 with deliveries on days
											// 1 and 5 leave two amounts.
											if(toDip.getDepartment().isDeliveredOn(am.getDayNumber())) {
												newAmounts.add(am);
											}
										}
										sdl.setAllAmounts(newAmounts);
									}
								}
							}
							
							// The distribution point product entry is moved to the destination and
							// its previous-year and planned quantities are reset to zero. This
							// happens before the create call, which inserts it as a new row.
							sdl.getProductListPerDistrPoint().setDistributionPoint(toDip);
							sdl.getProductListPerDistrPoint().setDelQtyPrevYear(0);
							sdl.getProductListPerDistrPoint().setPrevYear(0);
							sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(0);
							// The highest sequence is read again for every line, so lines created
							// earlier in this loop are counted. The lines therefore get
							// consecutive numbers in source order.
							sdl.getProductListPerDistrPoint().setCountSequence((short)(pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
							trans, toDip.getID()) + 1));
							
							if (!copyNormStockLevels) {
								// Als normvoorraden niet worden meegekopieerd 
								// kopieer dan geen enkel normvoorraad maar zet de vector AllAmounts in het
								// 1e lid op null.
								sdl.getProductListPerDistrPoint().setAllAmounts(null);
							}

							// Create the new PLPDP
							try {
								// The create call returns the new ID, which the standard delivery
								// line needs as its reference.
								sdl.getProductListPerDistrPoint().setID(
										pdProductListPerDistributionPoint.create(trans, sdl.getProductListPerDistrPoint()));
							} catch (UniqueConstrainedException ex) {
								// De ankerlijn bestaat al, gewoon de ID key ophalen.
								// Deze is nodig voor het aanmaken van de standard deliveryline
								sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(
										pdProductListPerDistributionPoint.getPLPDPID(
											trans, toDip.getID(), 
											sdl.getProductListPerDistrPoint().getProduct().getID(),
											sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
											sdl.getProductListPerDistrPoint().getFinishingMethod().getID())));
							}
							
							// Retrieve the requested rental quantity adjustments
							// Create a collapsed (one only) RentalQuantity adjustment for the
							// To dip. Set the adjustment date to Today and add the notitation
							// Copied .
							if (copyRentalQuantities) {
								// The adjustments are loaded by the ID the entry holds at this
								// point, which is the one set just above.
								ArrayList rentalQuantities = pdRentalQuantityAdjustment.loadAll(
										trans, sdl.getProductListPerDistrPoint().getID());
								if (rentalQuantities != null && rentalQuantities.size() > 0) {
									
									// All loaded adjustments collapse into one adjustment dated
									// now. Its quantity is the sum of all of them, for example 5 +
									// (-2) + 3 gives 6. Its reason code comes from the first
									// adjustment that has one.
									RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
									rqa.setProductListPerDistributionPoint(sdl.getProductListPerDistrPoint());
									rqa.setAdjustmentDate(new Date(System.currentTimeMillis()));
									rqa.setRemark(getResourceBundle().getString("msgCopyfrom_another"));
									int amount = 0;
									Iterator it1 = rentalQuantities.iterator();
									while(it1.hasNext()) {
										RentalQuantityAdjustment po = (RentalQuantityAdjustment)it1.next();
										if(rqa.getReasonCode() == null) {
											rqa.setReasonCode(po.getReasonCode());
										}
										amount += po.getQuantity();
									}
									rqa.setQuantity(amount);
									// Finally store the new rental quantity adjustment
									pdRentalQuantityAdjustment.create(trans, rqa);
								}
							}
							
							// Handle the temporary delivery stops.
							// Their dbflag must be set to 'I'
							if (copyTemporaryStops) {
								ArrayList temporaryDeliveryStops = sdl.getTemporaryDeliveryStops();
								ArrayList tempDeliveryStops = new ArrayList();
								if (temporaryDeliveryStops != null) {
									Iterator it2 = temporaryDeliveryStops.iterator();
									while(it2.hasNext()) {
										IPOChild tds=(IPOChild)it2.next();
										// Flag 'I' marks each stop for insertion, so the stops are
										// written together with the new line.
										tds.setDbFlag('I');
										tempDeliveryStops.add(tds);
									}
								}
								sdl.setTemporaryDeliveryStops(tempDeliveryStops);
							}
							// Finally the deliverystandard can be added.
							pdStandardDeliveryLine.create(trans, sdl);
							proxyPL.setMessage("Create Product " + oldPLPDP.getProduct().getCode());
						} catch (Exception ex) {
							proxyPL.setMessage("Fail to add Product " + oldPLPDP.getProduct().getCode() + " " + ex.getMessage()); 
							ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
						}
					}
				}
			}
			trans.commit();
		} catch (ServerArchipelException | ProcessCancelledException ex) {
			proxyPL.setMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex);
			if(trans != null) {
				trans.rollback();
			}
		} finally {
			proxyPL.endProcess(getSession());
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	/**
	 * Copy all the contract products (PLPC) to a consumption point logistics system.
	 * @param pl : progress listener 
	 * @param destinationConsumptionPointID The consumption point where the list is 
	 * copied to
	 * @param customerID The customer of the consumption point
	 * @param includeDEEProducts Whether products with delayed even exchange are copied as well
	 */
	public void copyFromProductListPerCustomer(CallbackObject pl, long destinationConsumptionPointID, 
			long customerID, boolean includeDEEProducts) throws ServerArchipelException {
		
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = null;
		String errorMessage = "";
		String msg_prod="";
		String msg_OK="OK";
		String msg_NotOK="Not OK";
		boolean createrecord=false;
		int noCopiedProducts=0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			// errorMessage is overwritten before each stage. When a failure is caught, the
			// progress listener shows the message of the last stage reached.
			errorMessage = getResourceBundle().getString("msgFailed_to_find_source");
			// Retrieve the id of the department to which the distribution point belongs
			long toDepartmentID = HelperService.getIDByCode(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", Long.valueOf(destinationConsumptionPointID));					
			// Lees alle afdelingen voor een klant en zet deze in een vector
			errorMessage = getResourceBundle().getString("msgFailed_to_find5");
			ArrayList<Department> stockCountScheduleDep = pdStockCountSchedule.getAllDeptForCustomer(trans, customerID);
			boolean isDepartmentStockSchedule = false;
			// Kijk daarna of de opgevraagde afdeling wel in de lijst van afdelingen voorkomt
			if(stockCountScheduleDep.contains(new Department(toDepartmentID))) {
				isDepartmentStockSchedule = true;
			}
			// Aanmaken nieuwe lijnen in plpdp vanuit customercontract
			boolean inCombinationWithTransport=false;
			errorMessage = getResourceBundle().getString("msgFailed_to_find6");
			ArrayList<ProductListPerCustomer> products = pdProductListPerCustomer.getCollection(
					trans, null, customerID, true, inCombinationWithTransport,false,false);
			if(products == null || products.isEmpty()) {
				// This unchecked exception is not handled by the catch below, so no rollback
				// happens. The finally block still reports the total and releases the transaction.
				throw new RuntimeException(getResourceBundle().getString("msgNoPLPC"));
			} else {
				// Products are processed in product-code order, so the report lines appear in that
				// order.
				products = products.stream().sorted((p1, p2) -> p1.getProduct().
						getCode().compareTo(
								p2.getProduct().getCode())).collect(Collectors.toCollection(ArrayList::new));
			}
			ArrayList<CustomerDeliverySchemePerWeek> delSchemes  = pdCustomerDeliveryScheme.loadAllInfo(trans, customerID);					
			CustomerDeliverySchemePerWeek cds = null;
			if(delSchemes == null || delSchemes.size() == 0) {
				proxyPL.setMessage(getResourceBundle().getString("msgNoDelScheme"));
			} else {
				// Only the first delivery scheme is used. Without any scheme, cds stays null and
				// the new lines get no delivery scheme.
				cds = delSchemes.get(0);
			}
			errorMessage = getResourceBundle().getString("msgFailed_to_find7");
			long toCPStdDelivID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(
					trans, destinationConsumptionPointID);
			proxyPL.setNoOfUnitsBar(products.size());
			// The header columns are padded to widths 12, 9, 10, 9 and 10, and each product row
			// further down uses the same widths.
			String msg=
					ABSUtil.rightPad(getResourceBundle().getString("msgProductCode"), 12, ' ') +" "+
					ABSUtil.rightPad(getResourceBundle().getString("msgSizeCode"), 9, ' ') +" "+
					ABSUtil.rightPad(getResourceBundle().getString("msgFinMethod"), 10, ' ') +" "+
					ABSUtil.rightPad(getResourceBundle().getString("msgCopy"), 9, ' ') +" "+
					ABSUtil.rightPad(getResourceBundle().getString("msgRemark"), 10, ' ')+" ";
			proxyPL.setMessage(msg);
			proxyPL.setMessage(ABSUtil.rightPad("",75, '-'));
			for(ProductListPerCustomer plpc : products) {
				proxyPL.incrementBar();
				msg_prod=
						ABSUtil.rightPad(plpc.getProduct().getCode(),12,' ')+" "+
						ABSUtil.rightPad(plpc.getSizeDefinition().getCode(),9,' ')+" "+
						ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),10,' ')+" ";
				// Entries whose size code is "*" are never copied and are reported as not OK.
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					msg=msg_prod;
					msg+=ABSUtil.rightPad(msg_NotOK,9,' ')+" "+
							ABSUtil.rightPad(getResourceBundle().getString("msgSize*"),10,' ');
					proxyPL.setMessage(msg);
					continue;
				}
				try {
					ProductListPerDistributionPoint newPlpd = new ProductListPerDistributionPoint();
					newPlpd.setDistributionPoint(new DistributionPoint(destinationConsumptionPointID));
					newPlpd.setCountSequence((short)(pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
							trans, destinationConsumptionPointID) + 1));
					newPlpd.setProduct(plpc.getProduct());
					newPlpd.setSizeDefinition(plpc.getSizeDefinition());
					newPlpd.setFinishingMethod(plpc.getFinishingMethod());
					newPlpd.setOrderingMethod((byte) ((isDepartmentStockSchedule)?1:2));
					newPlpd.setHolydayUsageFactor(100);
					newPlpd.setDelQtyPrevYear(0);
					newPlpd.setPrevYear(0);
					newPlpd.setPlannedDelQtyCurrentYear(0);
					errorMessage = getResourceBundle().getString("msgFailed_to_create");
					// When DEE products are excluded, a product with a non-zero delayed even
					// exchange is reported and skipped. By then the distribution point entry has
					// not been created yet.
					if (!includeDEEProducts && plpc.getDelayedEvenExchange() != 0) {
						msg=msg_prod;
						msg+=ABSUtil.rightPad(msg_NotOK,9,' ')+" "+
								ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"),10,' ');
						proxyPL.setMessage(msg);
						continue;
					}
					try {
						newPlpd.setID(pdProductListPerDistributionPoint.create(trans, newPlpd));
						// createrecord decides whether the product is counted and reported OK
						// below. It is reset after every counted product.
						createrecord=true;
					} catch (UniqueConstrainedException ex) {
						// De ankerlijn bestaat al, gewoon de ID key ophalen.
						// Deze is nodig voor het aanmaken van de standard deliveryline
						msg=msg_prod;
						// The entry already exists, so its ID is looked up to link the new
						// standard delivery lines to it. createrecord stays as it was.
						newPlpd.setID(pdProductListPerDistributionPoint.getPLPDPID(trans, 
								destinationConsumptionPointID, 
								newPlpd.getProduct().getID(),
								newPlpd.getSizeDefinition().getID(),
								newPlpd.getFinishingMethod().getID() ));
					}

					// Some fields are the same for all the below lines. Eg. distribution point, delivery standard.
					// For each of the selected seasons a standard delivery line must be created.
					if(plpc.getSeasonType() != null) {
						// One standard delivery line is created per season of the product's season
						// type. A null season list creates no lines at all.
						ArrayList<Season> seasons = pdSeason.loadAll(trans, plpc.getSeasonType().getID());
						if(seasons != null) {
							StringBuilder sb = new StringBuilder(msg);
							for(Season season: seasons) {
								// Zodra alle benodigde gegevens voor een nieuwe Consumption Point bekend zijn lijn dan deze aanmaken.
								StandardDeliveryLine  sdh=new StandardDeliveryLine();
								sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
								sdh.setProductListPerDistrPoint(newPlpd);
								sdh.setDateActive(new Date(System.currentTimeMillis()));
								sdh.setDateInactive(plpc.getDateInactive());
								sdh.setProductListPerCustomerID(plpc.getID());
								sdh.setSeason(season);
								if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0)
									sdh.setDeliveryScheme(cds);
								
								errorMessage = getResourceBundle().getString("msgFailed_to_create4");

								// Store record
								if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0 || sdh.getDeliveryScheme() != null ) {
									// The existence check looks at any line for this entry, not
									// per season. Once a line exists, every later season of this
									// product is reported as already existing.
									boolean sdlExists = 
											pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(
													trans, newPlpd.getID());
									if(sdlExists) {
										sb.append(ABSUtil.rightPad(msg_NotOK,9,' ')+" "+ABSUtil.rightPad(getResourceBundle().getString("msgAlreadyExist"),10,' '));
										proxyPL.setMessage(String.valueOf(sb));
										continue;
									}
									pdStandardDeliveryLine.create(trans, sdh);
									createrecord=true;
									continue;
								} else { 
									// The report is rebuilt from the bare product columns so that
									// earlier season text is dropped. Leaving the loop with
									// createrecord false keeps the product out of the total.
									sb = new StringBuilder(msg_prod);
									sb.append(ABSUtil.rightPad(msg_NotOK,9,' ')+" "+ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"),10,' '));
									proxyPL.setMessage(String.valueOf(sb));
									createrecord=false;
									break;
								}
							}
							// msg carries the accumulated season report into the product summary.
							msg = String.valueOf(sb);
						}
					} else {
						StandardDeliveryLine  sdh=new StandardDeliveryLine();
						sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
						sdh.setProductListPerDistrPoint(newPlpd);
						sdh.setDateActive(new Date(System.currentTimeMillis()));
						sdh.setDateInactive(plpc.getDateInactive());
						sdh.setProductListPerCustomerID(plpc.getID());
						if (includeDEEProducts || plpc.getDelayedEvenExchange() == 0)
							sdh.setDeliveryScheme(cds);
						
						errorMessage = getResourceBundle().getString("msgFailed_to_create4");

						// Store record
						if (!includeDEEProducts && plpc.getDelayedEvenExchange() != 0 && sdh.getDeliveryScheme() == null ) { 
							msg=msg_prod;
							msg+=ABSUtil.rightPad(msg_NotOK,9,' ')+" "+
										ABSUtil.rightPad(getResourceBundle().getString("msgNoFixedDelivery"),10,' ');
							proxyPL.setMessage(msg);
							createrecord=false;
						} else {
							boolean sdlExists =
										pdStandardDeliveryLine.existsLinesForProductListDistributionPoint(trans, newPlpd.getID());
							if (sdlExists) {
								// An existing line means nothing new is stored. The continue skips
								// the OK report and the counter.
								msg+=ABSUtil.rightPad(msg_NotOK, 9, ' ')+" "+
										ABSUtil.rightPad(getResourceBundle().getString("msgAlreadyExist"), 10, ' ');
								proxyPL.setMessage(msg);
								continue;
							}
							pdStandardDeliveryLine.create(trans, sdh);
							createrecord=true;
						}
					}
					// Each product adds at most one to the total, however many season lines it
					// produced.
					if (createrecord){
						proxyPL.setMessage(msg_prod+" "+ABSUtil.rightPad(msg_OK,9,' '));
						createrecord=false;
						noCopiedProducts++;
						}
				} catch (Exception ex) {
						proxyPL.setMessage(
								getResourceBundle().getString("msgFailProduct") + plpc.getProduct().getCode() + " " + ex.getMessage());
						ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
					}
			}
			trans.commit();
		} catch (ServerArchipelException | ProcessCancelledException ex) {
			proxyPL.setMessage(errorMessage);
			if(trans != null) {
				trans.rollback();
			}
		} finally {
			proxyPL.setMessage(getResourceBundle().getString("msgTotalProductsCopied") + " " + noCopiedProducts);
			proxyPL.endProcess(getSession());
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		/**
		 * This is a read-only lookup, so there is no commit. The transaction is only released.
		 */
		public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException  {
			Transaction trans = null;
			try {
				trans = TransactionManager.getInstance().getTransaction(getSession());
				return pdProductListPerCustomer.getPLPCFinishingMethod(trans, customerID, productID, sizeID);
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	
}
