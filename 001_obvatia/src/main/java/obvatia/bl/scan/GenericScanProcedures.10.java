package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Generic scan procedures: recording optima history, working out outgoing
 * routes, building out-of-circulation history entries and handling the
 * inscan date.
 */
public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {

    protected ABSResourceBundle res;

    protected ContractService contractService;

    protected ScanService scanService;

    protected IPDUniqueItemRoute pdUniqueItemRoute;

    protected IPDProductListPerCustomer pdProductListPerCustomer;

    protected IPDRouteStop pdRouteStop;

    protected IPDCustomer pdCustomer;

    protected IPDWorkstation pdWorkstation;

    protected IPDOptimaHistory pdOptimaHistory;

    protected Session session;

    protected PlantProcess plantProcess;

    long savPlantDepID;

    protected Date m_inscanDate = null;

    public void createOptimaHistory(Transaction trans, Product product, double quantity, boolean increase, PlantDepartment plantDepartment) throws ServerArchipelException {
        // The figure is quantity divided by the product's optima factor, rounded to 3 decimals.
        // For example, 10 at factor 4 gives 2.5 and 1 at factor 3 gives 0.333. A factor of 0
        // yields 0 instead of dividing by zero.
        double optimaFigure = (product.getOptimaFactor() == 0 ? 0 : ABSUtil.round(quantity / product.getOptimaFactor(),3));
        
 		OptimaHistory oh = new OptimaHistory();
 		
 		if(session.getCurrentBatchJob() == null && session.getWorkstation() == null) return; // system job?        		
 		
    		
        if(plantDepartment != null){
        		oh.setPlantDepartment(plantDepartment);
        }else{		
        	if(session.getCurrentBatchJob() != null){
        		oh.setPlantDepartment(session.getCurrentBatchJob().getPlantDepartment());
        	}else if(session.getWorkstation() != null){
        		oh.setPlantDepartment(session.getWorkstation().getPlantDepartment());
        	}
        	if(oh.getPlantDepartment() == null){
        		// Any value above -1 is taken as a fallback department ID, including the field's
        		// default of 0.
        		if(savPlantDepID > -1){
        			oh.setPlantDepartment(new PlantDepartment(savPlantDepID));
        		}else{
        			return; // system jobs have no plantDepartment
        		}
    		} 	
        }
		oh.setWorkstation(session.getWorkstation());
		// History is kept per workstation only. A session with a batch job but no workstation gets
		// past the department checks and still stops here.
		if(oh.getWorkstation() == null) return; // workstation (for user) only important

        // The record is dated today and carries its department and workstation before the lookup,
        // so these must be set first.
        oh.setDeliveryDate(new Date(System.currentTimeMillis()));
		try {				    			
		    pdOptimaHistory.loadInfo(trans, oh, false);				    			
		    if(increase){
		    		oh.setQuantity(oh.getQuantity() + optimaFigure);
		    }else{
		    		oh.setQuantity(oh.getQuantity() - optimaFigure);
		    }
            pdOptimaHistory.store(trans, oh);
		} catch (NoDataFoundException e) {
            if (increase) {
                if (oh.getPlantDepartment() == null) {
                    return;
                }
                oh.setQuantity(optimaFigure);
                pdOptimaHistory.create(trans, oh);
            }
		}
    }

    public void calculateOutgoingRoute(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {
        // Any failure while loading the stored route clears it, so the item carries no route
        // rather than a partial one.
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        try {
            this.pdUniqueItemRoute.loadInfo(trans, uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(null);
        }        
        
        // Mode 0 searches for the next route stop here. Mode 1 asks the route procedure, but only
        // for non-pool items. For any other value, the route loaded above is left as it is.
        int deliveryDetermination = this.getDeliveryDetermination();
        Date currentDate = new Date(System.currentTimeMillis());
        if (deliveryDetermination == 0) {
	        	Route outgoingRoute = null;
	        	Date routeDate = new Date(System.currentTimeMillis());
			try {
				
				// A pool item fails this cast. The exception is handled below, leaving the route
				// null and the date as today.
				DeliveryPoint delPoint = ( (UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();
				int count = 0;
				// If the customer has no route stops at the plant, the loop never runs. The plant
				// comes from the plant process when one is set, otherwise from the item's business
				// unit.
				boolean hasStops = (pdRouteStop.getNoOfRouteStopsForCustomer(trans, uniqueItem.getCustomer().getID(), -1, (plantProcess == null ? uniqueItem.getBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID())) != 0);
				// search up to one year ahead for a delivery date with a route stop
				for (DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures(); 
						 hasStops && count < 365 && outgoingRoute == null;
						 count++) {
					// Each pass asks for the next delivery date from routeDate. When no stop is
					// found, routeDate moves one day on so the next pass starts later. The search
					// stops after 365 passes.
					routeDate = deliverySchemeProcedures.getNextDeliveryDate(trans, routeDate, uniqueItem.getCustomer().getID(), -1, 2, false);
					RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, routeDate, uniqueItem.getCustomer().getID(), (delPoint == null ? -1 : delPoint.getID()), (plantProcess == null ? uniqueItem.getBusinessUnit().getPlant() : plantProcess.getPlant()), 0);  
					if(routeStop != null){
						outgoingRoute = routeStop.getRoute();
						ArrayList rs = new ArrayList();
						rs.add(routeStop);
						// The found route carries only this one stop.
						outgoingRoute.setAllRouteStops(rs);
					}else{
						routeDate = ABSUtil.getDatePlusDays(routeDate, 1);
					}
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}				

	        // An item with no stored route gets a new one with ID 0.
	        if(uniqueItem.getUniqueItemRoute() == null){
				uir = new UniqueItemRoute(0);
	        	uniqueItem.setUniqueItemRoute(uir);
	        }
	        
	        uniqueItem.getUniqueItemRoute().setLastOutRoute(outgoingRoute);					
	        // The date is stored even when no route was found. It is then the last date tried, or
	        // today if no search ran.
	        uniqueItem.getUniqueItemRoute().setLastOutDate(routeDate);
        }else if(deliveryDetermination == 1 && uniqueItem instanceof UniqueItemNonPool){
        		long plantID = uniqueItem.getBusinessUnit().getPlant().getID();
        		long customerId = uniqueItem.getCustomer().getID();
    			// For this branch the wearer employment must have a delivery point; a null one
    			// fails here.
    			long delpointId = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
    			long departmentId = uniqueItem.getDepartment().getID();
    			int typeOfMerch = uniqueItem.getProduct().getTypeOfMerchandise();
    			// Look up the product list for today first, then without a date. If neither lookup
    			// finds one, the item cannot be routed and the method throws.
    			ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, currentDate, uniqueItem, -1, false, true);
    			if(plpc == null) plpc = this.pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, null, uniqueItem, -1, false, true);
    			if(plpc == null) throw new ServerArchipelException(res.getString("msgNoPLPCReturnToStock"));
    			long plpcId = plpc.getID();
    			long distributionpointId = uniqueItem.getDistributionPointID();
    			String addToLog = "N";    			
    			    			
                UniqueItemRoute uniqueitemroute = 
                        this.pdUniqueItemRoute.determineDeliveryDateRouteClean(
                                trans, 
                                plantID, 
                                customerId, 
                                delpointId, 
                                departmentId, 
                                typeOfMerch, 
                                currentDate, 
                                plpcId, 
                                distributionpointId, 
                                addToLog,
                                true);
    			
                // An ID of 0 means no stored row; any lookup failure is treated the same way.
                long uirID = 0;
                try{
                		uirID = HelperService.getIDByCode(trans, "UNIQUEITEMROUTE", "UNIQUEITEM_ID", "UNIQUEITEM_ID", Long.valueOf(uniqueItem.getID()));
                }catch(Exception e){
                		uirID = 0;
                }
                // The procedure only supplies the last-out values. The planned values and the
                // last-in values are carried over from the stored row so that they are not lost
                // when the route object is replaced.
                if (uirID > 0) {
    			    UniqueItemRoute uir2 = new UniqueItemRoute(uirID);
    			    this.pdUniqueItemRoute.load(trans, uir2);
    			    uniqueitemroute.setPlannedRS(uir2.getPlannedRS());
                    uniqueitemroute.setPlannedRouteControl(uir2.getPlannedRouteControl());
                    uniqueitemroute.setPlannedOutRoute(uir2.getPlannedOutRoute());
                    uniqueitemroute.setPlannedOutRS(uir2.getPlannedOutRS());
                    uniqueitemroute.setPlannedOutRouteControl(uir2.getPlannedOutRouteControl());
                    uniqueitemroute.setPlannedOutStop(uir2.getPlannedOutStop());
                    uniqueitemroute.setPlannedOutDate(uir2.getPlannedOutDate());
                    uniqueitemroute.setLastInDate(uir2.getLastInDate());
                    uniqueitemroute.setLastInStop(uir2.getLastInStop());
                    uniqueitemroute.setLastInRoute(uir2.getLastInRoute());
                }
    			    			    			
                uniqueItem.setUniqueItemRoute(uniqueitemroute);				    			
                // When a stored row exists, the route's ID is forced to the item's ID. That row is
                // looked up by UNIQUEITEM_ID at line 191. Otherwise the ID returned by the
                // procedure is kept.
                uniqueItem.getUniqueItemRoute().setID((uirID > 0 ? uniqueItem.getID() : uniqueItem.getUniqueItemRoute().getID()));

                uniqueItem.getUniqueItemRoute().setLastOutDate(uniqueitemroute.getLastOutDate());
                uniqueItem.getUniqueItemRoute().setLastOutRoute(uniqueitemroute.getLastOutRoute());
                uniqueItem.getUniqueItemRoute().setLastOutStop(uniqueitemroute.getLastOutStop());
                if(uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
                		// A failed route number lookup is ignored and the route keeps whatever
                		// number it already had.
                		try{
                			long lastOutRouteNumber = HelperService.getIDByCode(trans, "ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(uniqueItem.getUniqueItemRoute().getLastOutRoute().getID()));
                        uniqueItem.getUniqueItemRoute().getLastOutRoute().setRouteNumber((int)lastOutRouteNumber);    
                		}catch(ServerArchipelException e){}
                }
                                
                // Unlike the route number lookup above, a failure here is not caught and leaves
                // the method. The last-out route then carries only this single stop.
                if(uniqueItem.getUniqueItemRoute().getLastOutStop() != null){
                    	long lastOutStop = HelperService.getIDByCode(trans, "STOP", "STOP_ID", "STOPNUMBER", Long.valueOf(uniqueItem.getUniqueItemRoute().getLastOutStop().getID()));
                    	uniqueItem.getUniqueItemRoute().getLastOutStop().setStopNumber((int)lastOutStop); 
                            
                    	RouteStop routeStop = new RouteStop();
                    	ArrayList rsList = new ArrayList();
                    	routeStop.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                    	routeStop.setStopID(uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
                    	routeStop.setStopNumber(uniqueItem.getUniqueItemRoute().getLastOutStop().getStopNumber());
                    	rsList.add(routeStop);
                    	if(uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
                    		uniqueItem.getUniqueItemRoute().getLastOutRoute().setAllRouteStops(rsList);
                    	}
                    	
                 }else if(uniqueitemroute.getPlannedOutRS() != null && uniqueitemroute.getPlannedOutRS().getID() > 0){
                	 	if(uniqueItem.getUniqueItemRoute().getLastOutRoute() != null){
	                	 	long stopNr = HelperService.getIDByCode(trans, "ROUTESTOP", "ROUTESTOP_ID", "STOPNUMBER", Long.valueOf(uniqueitemroute.getPlannedOutRS().getID()));
	             			uniqueitemroute.getPlannedOutRS().setStopNumber((int)stopNr); 	                 			
	             			ArrayList rs = new ArrayList();
	                     rs.add(uniqueitemroute.getPlannedOutRS());
	                     uniqueItem.getUniqueItemRoute().getLastOutRoute().setAllRouteStops(rs);                    		 
                	 	}
                }                                          
        }		
    }

    protected boolean isStoreNonUniquePerLocation() throws ServerArchipelException {
        try {
            return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                            "STORENONUNIQUEPERLOCATION");
        } catch (Exception ex) {
            // If the setting cannot be read, the error is reported and storage per location is
            // treated as off.
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res
                    .getString("Error_getting1")
                    + " "
                    + "STORENONUNIQUEPERLOCATION"
                    + " "
                    + res.getString("systemsetting_"), false, true, session, null);
            return false;
        }
    }

    /*
     * Sets the inscan date.
     */
    public void setInscanDate(Date inscanDate) {
        m_inscanDate = inscanDate;
    }

	/*
     * Builds the out-of-circulation history for a unique item, using the replacement price of the PLPC where available.
     */
    public OutOfCirculationHistory makeOutOfCirculationHistory(Session session, Transaction trans, UniqueItem uniqueitem, RagReason ragReason, double enteredPercentage,
            double calculatedPercentage, int normLifeTime, GenericPrice price, SizeDefinition prevSize, boolean forRagBatch, boolean pool, double ragResidualValue,
            ProductListPerCustomer plpc, QualityGrade prevQuality) throws ServerArchipelException {
        // If the setting cannot be read, it defaults to 0, which leaves packing notes at -1 unless
        // the customer rule applies.
        int settingOutOfCircHistOpn = 0;
        try {
            settingOutOfCircHistOpn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
            settingOutOfCircHistOpn = 0;
        }

        double replacementPrice = 0;
        // A product list is looked up for today only when none was passed and the item has a
        // customer. If there is no list at all, the replacement price stays 0.
        ProductListPerCustomer plpc1 = null;
        if(plpc == null && uniqueitem.getCustomer() != null){
        		plpc1 = scanService.getProductListPerCustomer(trans, uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition()
                    .getID(), (uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1), ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
        }
        if (plpc1 != null) {
        		replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc1, uniqueitem.getUniqueItemFixedInfo());
        } else if (plpc != null) {
        		replacementPrice = contractService.calculateActualReplacementPrice(trans, plpc, uniqueitem.getUniqueItemFixedInfo());
        }

        try {
            OutOfCirculationHistory history = null;
            // Without a plant process the history is bound to the user session. With one, no user
            // session is used, and the workstation code is the plant's first workstation.
            if (plantProcess == null) {
                history = uniqueitem.makeOutOfCirculationHistory(session.toUserSession(), ragReason);
            } else {
                history = uniqueitem.makeOutOfCirculationHistory(null, ragReason);
                history.setProcessBusinessUnit(uniqueitem.getBusinessUnit());
                String importGDWorkstation = this.pdWorkstation.getFirstWorkstationCode(trans, plantProcess.getPlant().getID());
                history.setWorkstationCode(importGDWorkstation);
            }
            // Pool items take the customer from the distribution point, then from the last
            // distribution point link, then from the related customer.
            if (!pool) {
                history.setCustomer(uniqueitem.getCustomer());
            } else {
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    history.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment().getCustomer());
                } else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
                    history.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomer());
                } else {
                    history.setCustomer(uniqueitem.getRelatedCustomer());
                }
            }
           
            if (history.getCustomer() != null) {
                history.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(trans, history.getCustomer().getID()));
                // The packing note ID is -999 when the customer returns items to stock or the
                // setting equals 1, and -1 otherwise.
                if (history.getCustomer().isReturnedToStockItems() || settingOutOfCircHistOpn == 1) {
                    history.setPackingNoteID(-999);
                } else {
                    history.setPackingNoteID(-1);
                }
            } else {
                history.setPackingNoteID(-1);
            }            
            
            // Leased items always get status 5. Otherwise the status is 1 when residual value is
            // not charged, the item is customer owned, or the grade rule applies; in all other
            // cases it is 0.
            if (uniqueitem.getLeaseWeeks() != null) {
            		history.setStatus(5);
            }else{                
	            if ((history.getReasonCode() != null && !history.getReasonCode().isChargeResidualValue()
	                    && history.getRagReason() != null && !history.getRagReason().isChargeResidualValue())
	                    || uniqueitem.isCustomerOwned() || (getChargeResValueForGrade() != 0 && (plpc != null && plpc.isChargeResValueNewOnly()) && (prevQuality != null && !prevQuality
	                    .isNewGarment()))) {
	                history.setStatus(1);
	            } else {
	                history.setStatus(0);
	            }
            }
            // With a plant process the status is always 1, overriding the lease status too.
            if (plantProcess != null) {
            		history.setStatus(1);
            }
            if(!pool){
            	// Non-pool items must have a wearer employment.
            	history.setWearerEmployment(((UniqueItemNonPool)uniqueitem).getWearerEmployment());
            	history.setDistributionPoint(((UniqueItemNonPool)uniqueitem).getWearerEmployment().getDistributionPoint());
            }else{                
                history.setWearerEmployment(null);
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null) {
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
                } else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null) {
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDistributionPoint());
                } else if (uniqueitem.getRelatedCustomer() != null) {
                    // As a last resort, the distribution point is the last one of the related
                    // customer's last department.
                    history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(trans, uniqueitem.getRelatedCustomer().getID())));
                }
            }

            history.setNormLifeTime(normLifeTime);
            history.setChargeType(1);
            if (!forRagBatch) {
                if (uniqueitem.getLeaseWeeks() == null) {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(enteredPercentage);
                    history.setToBeChargePercentage(enteredPercentage);
                    if (price != null && uniqueitem.getCustomer() != null) {
                        boolean hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
                        if (!hasResidualValueHistory) {
                            history.setResidualValue(price.getPrice());
                            history.setAmount(ABSUtil.round(history.getResidualValue() * enteredPercentage / 100, uniqueitem.getCustomer().getCurrency().getDecimals()));
                            history.setCurrency(uniqueitem.getCustomer().getCurrency());
                        } else {
                            /*
                             * Use the replacement price of the PLPC
                             */
                        		history.setResidualValue(replacementPrice);
                        		history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                        }
                        
                        // This runs in both module branches, so the amount is always recomputed
                        // here. The currency always ends up as the customer's, replacing the one
                        // set above. The amount is the residual times the entered percentage
                        // divided by 100, rounded to the currency's decimals. For example, 40.00
                        // at 25 gives 10.00.
                        history.setAmount(ABSUtil.round(history.getResidualValue() * enteredPercentage / 100, uniqueitem.getCustomer().getCurrency().getDecimals()));
                        history.setCurrency(uniqueitem.getCustomer().getCurrency());
                    }
                } else {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    // For leased items the entered percentage is the item's own residual value,
                    // and the amount is the residual amount without rounding.
                    history.setEnteredPercentage(uniqueitem.getResidualValue());
                    history.setToBeChargePercentage(enteredPercentage);
                    history.setResidualValue(uniqueitem.getResidualValueAmount());
                    history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                    history.setAmount(uniqueitem.getResidualValueAmount());
                }
            } else {
                if (uniqueitem.getLeaseWeeks() == null) {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(0.0);
                    // In a rag batch the charged percentage equals the theoretical one and nothing
                    // is entered.
                    history.setToBeChargePercentage(history.getTheoreticalPercentage());
                    if (uniqueitem.getCustomer() != null) {
                        history.setCurrency(this.pdCustomer.getCustomerCurrency(trans, uniqueitem.getCustomer().getID()));
                    }
                } else {
                    history.setNormLifeTime(0);
                    history.setTheoreticalPercentage(uniqueitem.getResidualValue());
                    history.setEnteredPercentage(0.0);
                    history.setToBeChargePercentage(history.getTheoreticalPercentage());
                    history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                    // Leased items in a rag batch are charged as type 3 with no norm lifetime; all
                    // others use type 1.
                    history.setChargeType(3);
                }
            }
            history.setSizeDefinition(prevSize);
            // A rag batch overrides the residual value and the amount set above with the rag
            // value, and clears the quality grade.
            if (forRagBatch) {
            		history.setQualityGrade(null);
                history.setResidualValue(ragResidualValue);
                history.setAmount(ragResidualValue);
            }
            return history;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }
    
}
