package obvatia.bl.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class ScanProcedures extends ScanProcesses {

    /*
     * Rags the items matched by the selection criteria in one batch: non-pool and pool items
     * in circulation and stock items, writing a report to the process log. A test run changes nothing.
     */
    public void ragItemsInBatch(CallbackObject progress, SelectionCriteria sc, int settingLogDestination, long absLogProcessJobID, ArrayList stays) throws ServerArchipelException {
        //conditions
        boolean ragUnique = false;
        boolean ragNonUnique = false;
        boolean testRun=true;
        boolean ragNonPoolItems=false;
        boolean ragPoolItems=false;
        boolean ragStockItems=false;
        int poolType=0;
        long customerRelatedID = -1;
        int stockType=0;
        long customerStockRelatedID=-1;
        Customer customerStockRelated=null;
        String stockRoomCode=null;
        String stockRoomName=null;
        String rowCode=null;
        String locationCode=null;
        
        long minCustomerNo = -1;
        long maxCustomerNo = -1;
        long minDepartmentNo = -1;
        long maxDepartmentNo = -1;
        long minWearerNo = -1;
        long maxWearerNo = -1;
        long minWearerEmpNo = -1;
        long maxWearerEmpNo = -1;
        String minProductCode = null;
        String maxProductCode = null;
        String minSizeCode = null;
        String maxSizeCode = null;
        String minQualityGradeCode = null;
        String maxQualityGradeCode = null;
        Date minDate = null;
        Date maxDate = null;
        
        Date minLastScannedDate = null;
        Date maxLastScannedDate = null;
        
        ReasonCode adjustmentReason=null;
        RagReason ragReason=null;
        
        boolean allCustomers = true;
        boolean allDepartments = true;
        boolean allWearers = true;
        boolean allWearerEmployments = true;
        boolean allProducts = true;
        boolean allSizes = true;
        boolean allQualityGrades = true;
        boolean allDates = true;
        
        UniqueItem uniqueItem=null;
        NonUniqueItem nonUniqueItem=null;
       
        Customer previousCustomer=null;
        Customer customer=null;
        Wearer wearer=null;
        Wearer previousWearer=null;
        long totalWearer=0;
        long totalCustomer=0;
        long totalNotRaggedWearer=0;
        long totalNotRaggedCustomer=0;
        Customer customerRelated=null;
        
        Flag flag = null;
        Date flagStartDate_StartDate = null;
        Date flagStartDate_EndDate = null;
        boolean createWearerGarmBudgetTrans = false;
        
        
        boolean includeAssigned = true;
        ArrayList assignedItems=null;
        ArrayList returnedItems=null;
        ArrayList notDeliveredItems=null;
        ArrayList invalidStayItems=null;
        boolean includeReturned = false;
        
        int settingRagInBatchStay=0;
        try {
			settingRagInBatchStay=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"RAGINBATCHSTAY");
		} catch (Exception e3) {
			ExceptionHandlerServer.handle(e3);
		}
        int settingRagInBatchExtraLog=0;
        try {
			settingRagInBatchExtraLog=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"RAGINBATCHEXTRALOG");
		} catch (Exception e2) {
			ExceptionHandlerServer.handle(e2);
		}
        
        SelectionCriteria.ConditionObject co = sc.getConditionForField("testRun");
        if (co!=null) {
           testRun=((Boolean)co.value).booleanValue();
        }
        co = sc.getConditionForField("adjustmentReason");
		if (co!=null) {
		    adjustmentReason=(ReasonCode)co.value;
		}
		co = sc.getConditionForField("ragReason");
		if (co!=null) {
		    ragReason=(RagReason)co.value;
		}
		co = sc.getConditionForField("ragNonPoolItems");
		if (co!=null) {
		    ragNonPoolItems=((Boolean)co.value).booleanValue();
		    sc.removeCondition(co);
		}
		co = sc.getConditionForField("ragStockItems");
		if (co!=null) {
		    ragStockItems=((Boolean)co.value).booleanValue();
		    sc.removeCondition(co);
		}
		co = sc.getConditionForField("ragPoolItems");
		if (co!=null) {
		    ragPoolItems=((Boolean)co.value).booleanValue();
		    sc.removeCondition(co);
		    co = sc.getConditionForField("poolType");
			if (co!=null) {
			    poolType=((Integer)co.value).intValue();
			    co = sc.getConditionForField("customerRelatedID");
				if (co!=null) {
				    customerRelatedID=((Long)co.value).longValue();
				    co = sc.getConditionForField("customerRelated");
					if (co!=null) {
					    customerRelated=(Customer)co.value;
					    sc.removeCondition(co);
					}
				}
			}
		}
		if (ragStockItems) {
		    co = sc.getConditionForField("stockType");
			if (co!=null) {
			    stockType=((Integer)co.value).intValue();
			    co = sc.getConditionForField("customerStockRelatedID");
				if (co!=null) {
				    customerStockRelatedID=((Long)co.value).longValue();
				    co = sc.getConditionForField("customerStockRelated");
					if (co!=null) {
					    customerStockRelated=(Customer)co.value;
					    sc.removeCondition(co);
					}
				}
			}
		    co = sc.getConditionForField("stockRoomCode");
			if (co!=null) {
			    stockRoomCode=(String)co.value;
			}
			co = sc.getConditionForField("stockRoomName");
			if (co!=null) {
			    stockRoomName=(String)co.value;
			}
			co = sc.getConditionForField("rowCode");
			if (co!=null) {
			    rowCode=(String)co.value;
			}
			co = sc.getConditionForField("locationCode");
			if (co!=null) {
			    locationCode=(String)co.value;
			}
		}
        co = sc.getConditionForField("uniqueness");
        if (co!=null) {
            int uniqueness=((Integer)co.value).intValue();
            sc.removeCondition(co);
            // 1 = unique, 2 = non-unique, 3 = both
            if (uniqueness == 1 
                    || uniqueness == 3) {
                ragUnique = true;
            }
            if (uniqueness == 2
                    || uniqueness == 3) {
                ragNonUnique = true;
            }
        }
        co = sc.getConditionForField("minCustomerNo");
        if (co!=null) {
            minCustomerNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("maxCustomerNo");
        if (co!=null) {
            maxCustomerNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("minDepartmentNo");
        if (co!=null) {
            minDepartmentNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("maxDepartmentNo");
        if (co!=null) {
            maxDepartmentNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("minWearerNo");
        if (co!=null) {
            minWearerNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("maxWearerNo");
        if (co!=null) {
            maxWearerNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("minWearerEmpNo");
        if (co!=null) {
            minWearerEmpNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("maxWearerEmpNo");
        if (co!=null) {
            maxWearerEmpNo=((Long)co.value).longValue();
        }
        co = sc.getConditionForField("minProductCode");
        if (co!=null) {
            minProductCode=(String)co.value;
        }
        co = sc.getConditionForField("maxProductCode");
        if (co!=null) {
            maxProductCode=(String)co.value;
        }
        co = sc.getConditionForField("minSizeCode");
        if (co!=null) {
            minSizeCode=(String)co.value;
        }
        co = sc.getConditionForField("maxSizeCode");
        if (co!=null) {
            maxSizeCode=(String)co.value;
        }
        co = sc.getConditionForField("minDate");
        if (co!=null) {
            minDate=(Date)co.value;
        }
        co = sc.getConditionForField("maxDate");
        if (co!=null) {
            maxDate=(Date)co.value;
        }
        co = sc.getConditionForField("minLastScannedDate");
        if (co!=null) {
            minLastScannedDate=(Date)co.value;
        }
        co = sc.getConditionForField("maxLastScannedDate");
        if (co!=null) {
            maxLastScannedDate=(Date)co.value;
        }
        co = sc.getConditionForField("minQualityGradeCode");
        if (co!=null) {
            minQualityGradeCode=(String)co.value;
        }
        co = sc.getConditionForField("maxQualityGradeCode");
        if (co!=null) {
            maxQualityGradeCode=(String)co.value;
        }        
        co = sc.getConditionForField("flag");
        if (co!=null) {
            flag=(Flag)co.value;
        }
        co = sc.getConditionForField("flagStartDate_StartDate");
        if (co!=null) {
            flagStartDate_StartDate=(Date)co.value;
        }
        co = sc.getConditionForField("flagStartDate_EndDate");
        if (co!=null) {
            flagStartDate_EndDate=(Date)co.value;
        }
        co = sc.getConditionForField("createWearerGarmBudgetTrans");
        if (co!=null) {
            createWearerGarmBudgetTrans=((Boolean)co.value).booleanValue();
            sc.removeCondition(co);
        }
        co = sc.getConditionForField("includeAssigned");
        if (co!=null) {
            includeAssigned=((Boolean)co.value).booleanValue();
        }
        co = sc.getConditionForField("includeReturned");
        if (co!=null) {
            includeReturned=((Boolean)co.value).booleanValue();
        }
        allCustomers = (minCustomerNo == -1);
        allDepartments = (minDepartmentNo == -1);
        allWearers = (minWearerNo == -1);
        allWearerEmployments = (minWearerEmpNo == -1);
        allProducts = (minProductCode == null);
        allSizes = (minSizeCode == null);
        allDates = (minDate == null);
        allQualityGrades = (minQualityGradeCode == null);
        
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        
        ScheduledProcessLogFile logProcessing =null;
        Transaction trans =null;
        int nrRecords = 0;
        String msg = "";
        String name = "RagInBatch";
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        
        try {
        		trans = TransactionManager.getInstance().getTransaction(session);
            proxyPL.startProcess();
             
    		    logProcessing = new ScheduledProcessLogFile(name,sdf.format(Calendar.getInstance().getTime()),"",-1,absLogProcessJobID,settingLogDestination);
    		    msg = ABSUtil.rightPad(res.getString("msgSPDateTime")+":",15,' ')+new Timestamp(System.currentTimeMillis());
    		    showMessage(proxyPL, logProcessing, msg,false);
    	        msg = ABSUtil.rightPad(res.getString("msgSPUser")+":",15,' ')+session.getSysUserProfile().getName();
    	        showMessage(proxyPL, logProcessing, msg,false);
    	        msg = ABSUtil.rightPad(res.getString("msgSPTypeRun")+":",15,' ')+((testRun)?res.getString("msgSPTest"):res.getString("msgSPDefinitive"));
    		    showMessage(proxyPL, logProcessing, msg,false);
    		    msg = ABSUtil.rightPad(res.getString("msgSPRagFromCirc")+":",25,' ')+((!ragNonPoolItems && !ragPoolItems)?"N":"Y");
    		    showMessage(proxyPL, logProcessing, msg,false);
    		    msg = ABSUtil.rightPad(res.getString("msgSPRagStock")+":",25,' ')+((ragStockItems)?"Y":"N");
    		    showMessage(proxyPL, logProcessing, msg,false);
    		    msg=ABSUtil.rightPad(res.getString("msgStockRoom")+":",25,' ') + stockRoomCode + " " + stockRoomName;
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg=ABSUtil.rightPad(res.getString("msgRowLocation")+":",25,' ') + rowCode + " / " + locationCode;
        		showMessage(proxyPL, logProcessing, msg,false);
    		    
    		    String strC = "";
    		    if (ragPoolItems && customerRelated!=null) {
    		    		strC = customerRelated.getNumber() + " " + customerRelated.getName();
    		    } else if (allCustomers) {
    		    		strC = res.getString("msgSPAll");
    		    } else {
    		 	    	strC = minCustomerNo + " - " + maxCustomerNo;
    		    }
        		msg = ABSUtil.rightPad(res.getString("msgSPCustomer")+":",15,' ') + strC;
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = ABSUtil.rightPad(res.getString("msgSPDepartment")+":",15,' ') + ((allDepartments)?res.getString("msgSPAll"):minDepartmentNo + " - " + maxDepartmentNo);
        		showMessage(proxyPL, logProcessing, msg,false);
        		if (ragNonPoolItems) {
        	 		msg = ABSUtil.rightPad(res.getString("msgSPWearer")+":",15,' ') + ((allWearers)?res.getString("msgSPAll"):minWearerNo + " - " + maxWearerNo);
        	 		showMessage(proxyPL, logProcessing, msg,false);
        	 		msg = ABSUtil.rightPad(res.getString("msgSPWearerEmp")+":",15,' ') +  ((allWearerEmployments)?res.getString("msgSPAll"):minWearerEmpNo + " - " + maxWearerEmpNo);
        	 		showMessage(proxyPL, logProcessing, msg,false);
        		}
        		msg = ABSUtil.rightPad(res.getString("msgSPProduct")+":",15,' ') +  ((allProducts)?res.getString("msgSPAll"):minProductCode + " - " + maxProductCode);
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = ABSUtil.rightPad(res.getString("msgSPSize")+":",15,' ') +  ((allSizes)?res.getString("msgSPAll"):minSizeCode + " - " + maxSizeCode);
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = ABSUtil.rightPad(res.getString("msgQualityGrade")+":",15,' ') +  ((allQualityGrades)?res.getString("msgSPAll"):minQualityGradeCode + " - " + maxQualityGradeCode);
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = res.getString("msgSPEndContr")+ ": " + ((allDates)?res.getString("msgSPAll"):ABSUtil.getDefaultDateFormat().format(minDate) + " - " + ABSUtil.getDefaultDateFormat().format(maxDate));
        		showMessage(proxyPL, logProcessing, msg,false);
        		msg = res.getString("msgSPForFlag")+ ": " +((flag==null)?res.getString("msgSPAll"):
        		    					flag.getCode() + " " + ((flag.getDescription(session.getCurrentLanguage())!=null)?flag.getDescription(session.getCurrentLanguage()).getDescription():"") + ", " + res.getString("msgSPForFlagStartDate") + ABSUtil.getDefaultDateFormat().format(flagStartDate_StartDate) + " - " + ABSUtil.getDefaultDateFormat().format(flagStartDate_EndDate));
        		showMessage(proxyPL, logProcessing, msg,false);
                                
        		if (ragNonPoolItems) { // Non pool Items
            		msg = res.getString("msgSPRagFromCirc")+ " " + res.getString("msgSPRagNonPool");
                    showMessage(proxyPL, logProcessing, msg,false);
                    if (ragUnique && !ragNonUnique) {
                    		msg = res.getString("lblRagFrom")+" "+res.getString("rbUnique");
                        showMessage(proxyPL, logProcessing, msg,false);
                    } else if (!ragUnique && ragNonUnique) {
                    		msg = res.getString("lblRagFrom")+" "+res.getString("rbNonUnique");
                        showMessage(proxyPL, logProcessing, msg,false);
                    } else {
                    		msg = res.getString("lblRagFrom")+" "+res.getString("rbUniqueAndNot");
                        showMessage(proxyPL, logProcessing, msg,false);
                    }
                        
                    SelectionCriteria scInCirculation = (SelectionCriteria)sc.makeCopy();
                    scInCirculation.addCondition("ragNonPoolItems",1,Boolean.TRUE,9);
            
                    ArrayList allUniqueItemsToRag = null;
                    if (ragUnique) {
            	 	    msg = res.getString("msgPleaseWaitUnique");
            	 		showMessage(proxyPL, logProcessing, msg,false);
            	 		allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(trans, scInCirculation);
                    } 
                    
                    ArrayList allNonUniqueItemsToRag = null;
                    if (ragNonUnique) {
                		msg = res.getString("msgPleaseWaitNUnique");
                		showMessage(proxyPL, logProcessing, msg,false);
                		allNonUniqueItemsToRag = pdNonUniqueItem.getNonUniqueItemsToRag(trans, scInCirculation);
                    }    
            
                    msg = res.getString("msgStartPr");
                    showMessage(proxyPL, logProcessing, msg,false);
                    // Mix alluniqueitemstorag and nonuniqueitemstorag
                    
                    ArrayList mixedItemsToRag = mixArrays(allUniqueItemsToRag, allNonUniqueItemsToRag);
                    if (mixedItemsToRag == null) return;
                    
                    Iterator it = mixedItemsToRag.iterator();
                    
                    Product crtProduct;
                    SizeDefinition crtSizeDefinition;
                    WearerEmployment crtWEmp;
                    Product previousProduct = null;
                    while (it.hasNext()) {
                        PersistentObject po = (PersistentObject)it.next();
                        if (po instanceof UniqueItemNonPool) {
                            uniqueItem = (UniqueItemNonPool)po;
                            if (((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer()!=null &&
                                    pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getID(),-1) && 
                                    !pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getID(),ragReason.getID())) {
                                if (!((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().equals(previousCustomer)) {
                            	   		msg = res.getString("msgRagReason") + " " + ragReason.getCode() + " " +
                            	   				res.getString("not allowed for customer") + " " +
                            	   				((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber() + ".";
                            	   		showMessage(proxyPL, logProcessing, msg,false);
                                }
                                previousCustomer = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().getCustomer();
                                continue;
                            }
                            
                            // Load all relevant data to determine residual value
                            // Item related data
                            pdUniqueItem.loadInfo(trans,uniqueItem);
                            pdUniqueItem.loadSecondaryIDInfo(trans,uniqueItem);
                            pdProduct.loadInfo(trans,uniqueItem.getProduct());
                            pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
                            pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool)uniqueItem);
                            pdWearerEmployment.loadRelatedInfo(trans,((UniqueItemNonPool)uniqueItem).getWearerEmployment());
                            pdStatus.loadInfo(trans,uniqueItem.getStatus());
                            if (uniqueItem.getPrevStatus() != null) pdStatus.loadInfo(trans,uniqueItem.getPrevStatus());
                            pdStay.loadInfo(trans,uniqueItem.getStay());
                            if (uniqueItem.getPrevStay() != null) pdStay.loadInfo(trans,uniqueItem.getPrevStay());
                            
                            // Get the Unique Item Fixed Info
                            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                            uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                            pdUniqueItemFixedInfo.load(trans, uniqueItem.getUniqueItemFixedInfo());
                            
                            nonUniqueItem = null;
                            crtProduct = uniqueItem.getProduct();
                            crtSizeDefinition = uniqueItem.getSizeDefinition();
                            crtWEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
                            customer = ((UniqueItemNonPool)uniqueItem).getCustomer();
                        }else {
                        		uniqueItem = null;
                        		nonUniqueItem = (NonUniqueItem)po;
                        		crtProduct = nonUniqueItem.getWearerInventory().getProduct();
                        		crtSizeDefinition = nonUniqueItem.getWearerInventory().getSizeDefinition();
                        		crtWEmp = nonUniqueItem.getWearerInventory().getWearerEmployment();
                        		customer = nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer();
                        		if (customer!=null && pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customer.getID(),-1) && 
                        				!pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customer.getID(),ragReason.getID())) {
                        			if (!customer.equals(previousCustomer)) {	
                        				msg = res.getString("msgRagReason") + " " + ragReason.getCode() + " " +
                        				res.getString("not allowed for customer") + " " +
                        				customer.getNumber() + ".";
                        				showMessage(proxyPL, logProcessing, msg,false);
                        			}
                        			
                        			previousCustomer = customer;
                        			continue;
                        		}
                        }
                        
                        // print data    	                				
                        wearer=crtWEmp.getWearer();
                        if (previousCustomer == null || !customer.equals(previousCustomer)) {
                            if (previousWearer!=null) {
                                msg = "    "+res.getString("msgSPTotalWearer")+ " "+ previousWearer.getWearerNumber() + " " + res.getString("msgSPRagged") +": " + totalWearer;
                                if (settingRagInBatchExtraLog==1) {
                                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedWearer;
                                }
                                showMessage(proxyPL, logProcessing, msg,false);
                            }
                            if (previousCustomer != null) {
                                if (settingRagInBatchExtraLog==1) {
                                	printAssignedItems(assignedItems,proxyPL,logProcessing);
                                	if (assignedItems!=null) {
                                	    totalNotRaggedCustomer+=assignedItems.size();
                                	}
                                	assignedItems=null;
                                	printReturnedItems(returnedItems,proxyPL,logProcessing);
                                	if (returnedItems!=null) {
                                	    totalNotRaggedCustomer+=returnedItems.size();
                                	}
                                	returnedItems=null;
                                	printNotDeliveredItems(notDeliveredItems,proxyPL,logProcessing);
                                	if (notDeliveredItems!=null) {
                                	    totalNotRaggedCustomer+=notDeliveredItems.size();
                                	}
                                	notDeliveredItems=null;
                                	printInvalidStayItems(invalidStayItems,proxyPL,logProcessing,true);
                                	if (invalidStayItems!=null) {
                                	    totalNotRaggedCustomer+=invalidStayItems.size();
                                	}
                                	invalidStayItems=null;
                                }
                                msg = res.getString("msgSPTotalCustomer")+ " "+ previousCustomer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalCustomer;
                                if (settingRagInBatchExtraLog==1) {
                                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedCustomer;
                                }
                                showMessage(proxyPL, logProcessing, msg,false);
                            }
                            msg = res.getString("msgSPCustomer")+ ": "+ customer.getNumber() + " " + customer.getName();
                            showMessage(proxyPL, logProcessing, msg,false);
                            previousCustomer = customer;
                            previousWearer=null;
                            previousProduct = null;
                            totalWearer=totalNotRaggedWearer=0;
                            totalCustomer=totalNotRaggedCustomer=0;
                        }
                        if (previousWearer==null || !wearer.equals(previousWearer)) {
                            previousProduct = null;
                            // Print totalWearer
                            if (previousWearer!=null) {
                                msg = "  ";
                                msg += res.getString("msgSPTotalWearer")+ " "+  previousWearer.getWearerNumber() + " " + res.getString("msgSPRagged") + ": " + totalWearer;
                                if (settingRagInBatchExtraLog==1) {
                                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedWearer;
                                }
                                showMessage(proxyPL, logProcessing, msg,false);
                                totalWearer=0;
                                totalNotRaggedWearer=0;
                            }
                            msg = "  ";
                            msg += res.getString("msgSPWearer") + ": "+ wearer.getWearerNumber() + " " + wearer.getFullName();
                            showMessage(proxyPL, logProcessing, msg,false);
                            previousWearer = wearer;
                            
                        }
                        // Commit transaction
                        if (!testRun && previousProduct!=null && !previousProduct.equals(crtProduct)) {
                            trans.commit();
                        }
                        
                        String productDesc = "";
                        if (crtProduct.getDescription(session.getCurrentLanguage())!=null) {
                            productDesc = crtProduct.getDescription(session.getCurrentLanguage()).getDescription();
                        }
                        boolean assigned=false;
                        if (uniqueItem!=null && uniqueItem.getStatus()!=null) {
                            assigned=(!includeAssigned && uniqueItem.getStatus().equals(getStatus("30")));
                        }
                        boolean returned=false;
                        if (uniqueItem!=null && uniqueItem.getStatus()!=null) {
                            returned=(!includeReturned && uniqueItem.getStatus().equals(getStatus("70")));
                        }
                        boolean notDelivered = (uniqueItem!=null && uniqueItem.isNotDelivered());
                        boolean invalidStay=false;
                        if (uniqueItem!=null && uniqueItem.getStay()!=null) {
                            invalidStay=(stays!=null && !stays.contains(uniqueItem.getStay())) || (settingRagInBatchStay==1 && stays==null && !uniqueItem.getStay().isIncludedRagInBatch());
                        }
                        
                        if ((!(uniqueItem instanceof UniqueItemNonPool)) || (assigned || returned)) {
                            msg = "    " + ABSUtil.rightPad(" ",20,' ') + " ";
                            msg += ABSUtil.rightPad(crtProduct.getCode(),8,' ') + " ";
                            msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
                            msg += ABSUtil.rightPad(crtSizeDefinition.getCode(),8,' ');
                            // Print msg only if the product is not assigned or not returned
                            if (!assigned && !returned) {
                                showMessage(proxyPL, logProcessing, msg,false);
                                totalWearer++;
                                totalCustomer++;
                            }
                            if (assigned) {
                                if (assignedItems==null) {
                                    assignedItems=new ArrayList();
                                }
                                assignedItems.add(uniqueItem);
                                totalNotRaggedWearer++;
                            }
                            if (returned) {
                                if (returnedItems==null) {
                                    returnedItems=new ArrayList();
                                }
                                returnedItems.add(uniqueItem);
                                totalNotRaggedWearer++;
                            }
                        } else {
                            if (notDelivered) {
                                if (notDeliveredItems==null) {
                                    notDeliveredItems=new ArrayList();
                                }
                                notDeliveredItems.add(uniqueItem);
                                totalNotRaggedWearer++;
                            } else if (invalidStay) {
                                if (invalidStayItems==null) {
                                    invalidStayItems=new ArrayList();
                                }
                                invalidStayItems.add(uniqueItem);
                                totalNotRaggedWearer++;
                            } else {
                                msg = "    " + ABSUtil.rightPad(uniqueItem.getPrimaryID(),20,' ') + " ";
                                msg += ABSUtil.rightPad(crtProduct.getCode(),8,' ') + " ";
                                msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
                                msg += ABSUtil.rightPad(crtSizeDefinition.getCode(),8,' ') + " ";
                                msg += ABSUtil.getDefaultDateFormat().format(uniqueItem.getUniqueItemFixedInfo().getEndDateFullRent());
                                showMessage(proxyPL, logProcessing, msg,false);
                                totalWearer++;
                                totalCustomer++;
                            }
                        }
                        
                        if (!testRun) {
                       	 if (uniqueItem instanceof UniqueItemNonPool) {
                       		    if (assigned || returned 
                       		    		|| notDelivered || invalidStay) {
                       		        continue;
                       		    }
            	   		
	           	       	        int normLifeTime = 0;
	           	       	        double calculatedPercentage = 0;
	           	       	        ProductListPerCustomer plpc=null;
	           	       	    ArrayList normValueAndResValue = determineResidualValue(trans,uniqueItem,uniqueItem.getUniqueItemFixedInfo().getReasonCode(),new java.sql.Date(System.currentTimeMillis()));
	           	       	    normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
	           	       	    calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
	           	       	    plpc = (ProductListPerCustomer)normValueAndResValue.get(2);
            		    
	           	       	     uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
	           		    
	           	       	     ragUniqueItem(trans,false,true,uniqueItem,uniqueItem.getSizeDefinition(),calculatedPercentage,calculatedPercentage,normLifeTime,ragReason,
	           	       	            uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), null, null, -1,createWearerGarmBudgetTrans,plpc,-1,3);
	           	       	     WearerInventory wearerInv=((UniqueItemNonPool)uniqueItem).getWearerInventory();
	           	       	     pdWearerInventory.updateColumn(trans, "wearerinventory", "circinventory", wearerInv.getID(), Integer.valueOf(wearerInv.getCircInventory()-1));
                       	
                       	 } else {
                       	    	long finID=-1;
                       	    	if (nonUniqueItem.getWearerInventory().getFinishingMethod()!=null) {
                       	    	    finID=nonUniqueItem.getWearerInventory().getFinishingMethod().getID();
                       	    	}
                       	    	long reasonID=-1;
                       	    	if (nonUniqueItem.getReasonCode()!=null) {
                       	    	    reasonID=nonUniqueItem.getReasonCode().getID();
                       	    	}                       	    	
                       	    	ArrayList normValueAndResValue = determineResidualValue(trans,customer.getID(),nonUniqueItem.getWearerInventory().getProduct().getID(),nonUniqueItem.getWearerInventory().getSizeDefinition().getID(),finID,reasonID,nonUniqueItem.getIssueDate(),new java.sql.Date(System.currentTimeMillis()));
                       	    	int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
                       	        double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
                       	        
                       	        ArrayList nonUniqueItems = new ArrayList();
                       	        nonUniqueItems.add(nonUniqueItem);
                       	        ragNonUniqueItem(trans, nonUniqueItems, crtProduct.getID(), crtSizeDefinition.getID(), 
                       	        		customer.getID(),customer.getDefaultBU().getID(),crtWEmp.getID(), 
                       	        		crtWEmp.getDistributionPoint().getID(), 
                       	        		calculatedPercentage, calculatedPercentage, 
                       	        		adjustmentReason, ragReason, false, normLifeTime, true, createWearerGarmBudgetTrans,-1);
                       	    	WearerInventory wearerInv=nonUniqueItem.getWearerInventory();
                       	    	pdWearerInventory.updateColumn(trans, "wearerinventory", "circinventory", wearerInv.getID(), Integer.valueOf(wearerInv.getCircInventory()-1));
                       	 }
                       	
                        }
                    }
                   
                    if (!testRun) {
                        trans.commit();
                    }
                    
                    if (wearer!=null) {
                        msg = " ";
                        msg += res.getString("msgSPTotalWearer")+ " "+  wearer.getWearerNumber() + " " + res.getString("msgSPRagged") + ": " + totalWearer;
                        if (settingRagInBatchExtraLog==1) {
                        	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedWearer;
                        }
                        showMessage(proxyPL, logProcessing, msg,false);
                    }
                    if (customer!=null) {
                    	 totalNotRaggedCustomer=0;
                    	 if (settingRagInBatchExtraLog==1) {
                       	 printAssignedItems(assignedItems,proxyPL,logProcessing);
                       	 if (assignedItems!=null) {
                       	     totalNotRaggedCustomer+=assignedItems.size();
                       	 }
                       	 assignedItems=null;
                       	 printReturnedItems(returnedItems,proxyPL,logProcessing);
                       	 if (returnedItems!=null) {
                       	     totalNotRaggedCustomer+=returnedItems.size();
                       	 }
                       	 returnedItems=null;
                       	 printNotDeliveredItems(notDeliveredItems,proxyPL,logProcessing);
                       	 if (notDeliveredItems!=null) {
                       	     totalNotRaggedCustomer+=notDeliveredItems.size();
                       	 }
                       	 notDeliveredItems=null;
                       	 printInvalidStayItems(invalidStayItems,proxyPL,logProcessing,true);
                       	 if (invalidStayItems!=null) {
                       	     totalNotRaggedCustomer+=invalidStayItems.size();
                       	 }
                       	 invalidStayItems=null;
                       	 }
                       	msg = res.getString("msgSPTotalCustomer")+ " "+ customer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalCustomer;
                       if (settingRagInBatchExtraLog==1) {
                       	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedCustomer;
                       }
                       showMessage(proxyPL, logProcessing, msg,false);
                    }
                }
                if (ragPoolItems) { // Pool Items
                    // pool type 1 = general, 2 = customer related, 3 = at customer
                    String strMsg;
                    if (poolType == 1) {
                		strMsg=res.getString("msgSPRagGenPool");
                    } else if (poolType == 2) {
 					   strMsg=res.getString("msgSPRagCRPool");
 				   } else {
 					   strMsg=res.getString("msgSPRagAtCustPool");
 				   }
 			       msg = res.getString("msgSPRagFromCirc")+ " " + strMsg;
 			       showMessage(proxyPL, logProcessing, msg,false);
 			       
     		       msg = res.getString("lblRagFrom") + " "+ res.getString("rbUnique");
     		       showMessage(proxyPL, logProcessing, msg,false);
     		       
 			       SelectionCriteria scInCirculation = (SelectionCriteria)sc.makeCopy();
  			       scInCirculation.addCondition("ragPoolItems",1,Boolean.TRUE,9);
 			       
 			       msg = res.getString("msgPleaseWaitUnique");
 			       showMessage(proxyPL, logProcessing, msg,false);
 			       
 			       ArrayList allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(trans, scInCirculation);
 			       msg = res.getString("msgStartPr");
 			       showMessage(proxyPL, logProcessing, msg,false);
 			       
                   if (allUniqueItemsToRag == null) return;
                
                   Iterator it = allUniqueItemsToRag.iterator();
                
                   Product crtProduct;
                   SizeDefinition crtSizeDefinition;
                   Product previousProduct = null;
		           long totalQty=0;
                   while (it.hasNext()) {
                       PersistentObject po = (PersistentObject)it.next();
                       uniqueItem = (UniqueItemPool)po;
                       DistributionPoint savedDip=((UniqueItemPool)uniqueItem).getDistributionPoint();
                       if (poolType==3) {
                    	   customer=((UniqueItemPool)uniqueItem).getDistributionPoint().getDepartment().getCustomer();
                       } else if (poolType==2) {
                    	   customer=((UniqueItemPool)uniqueItem).getRelatedCustomer();
                       }
                       
                       if (poolType!=1 && pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customer.getID(),-1) && 
	           				!pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customer.getID(),ragReason.getID())) {
	           			if (poolType!=1 && !customer.equals(previousCustomer)) {	
	           				msg = res.getString("msgRagReason") + " " + ragReason.getCode() + " " +
	           				res.getString("not allowed for customer") + " " +
	           				customer.getNumber() + ".";
	           				showMessage(proxyPL, logProcessing, msg,false);
	           			}
	           			previousCustomer = customer;
	           			continue;
	           		}
                       
                       // Load all relevant data to determine residual value
		               // Item related data
		               pdUniqueItem.loadInfo(trans,uniqueItem);
		               pdUniqueItem.loadSecondaryIDInfo(trans,uniqueItem);
		               if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink()!=null) {
		                   pdDistributionPoint.loadRelatedInfoLink(trans,((UniqueItemPool)uniqueItem).getLastDistributionPointLink());
			           }
		               ((UniqueItemPool)uniqueItem).setDistributionPoint(savedDip);
			           pdProduct.loadInfo(trans,uniqueItem.getProduct());
			           pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
			           
			           
			           // Get the Unique Item Fixed Info
	                   UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
	                   uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
	                   pdUniqueItemFixedInfo.load(trans, uniqueItem.getUniqueItemFixedInfo());
	                   
	                   crtProduct = uniqueItem.getProduct();
		               crtSizeDefinition = uniqueItem.getSizeDefinition();
                       
		               // print data, break down by customer
		               
		               if (poolType!=1 && (previousCustomer == null || !customer.equals(previousCustomer))) {
	                        if (previousCustomer != null) {
	                        	if (settingRagInBatchExtraLog==1) {
		                        	printInvalidStayItems(invalidStayItems,proxyPL,logProcessing,false);
		                        	if (invalidStayItems!=null) {
		                        	    totalNotRaggedCustomer+=invalidStayItems.size();
		                        	}
		                        	invalidStayItems=null;
		                        }
                                msg = res.getString("msgSPTotalCustomer")+ " "+ previousCustomer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalCustomer;
                                if (settingRagInBatchExtraLog==1) {
                                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedCustomer;
                                }
                                showMessage(proxyPL, logProcessing, msg,false);
	                        }
	                        msg = res.getString("msgSPCustomer")+ ": "+ customer.getNumber() + " " + customer.getName();
	                        showMessage(proxyPL, logProcessing, msg,false);
	                        previousCustomer = customer;
	                        previousProduct=null;
	                        totalCustomer=0;
	                        totalNotRaggedCustomer=0;
		               }
		               
		               if (!testRun && previousProduct!=null && !previousProduct.equals(crtProduct)) {
	                        trans.commit();
	                   }
	                       
		               String productDesc = "";
		               
	                       if (crtProduct.getDescription(session.getCurrentLanguage())!=null) {
		                	productDesc = crtProduct.getDescription(session.getCurrentLanguage()).getDescription();
		               }
	                       boolean assigned=false;
		               if (uniqueItem!=null && uniqueItem.getStatus()!=null) {
		                   assigned=(!includeAssigned && uniqueItem.getStatus().equals(getStatus("30")));
		               }
		               boolean returned=false;
		               if (uniqueItem!=null && uniqueItem.getStatus()!=null) {
		                   returned=(!includeReturned && uniqueItem.getStatus().equals(getStatus("70")));
		               }
		               boolean notDelivered = (uniqueItem!=null && uniqueItem.isNotDelivered());
		               boolean invalidStay=false;
		               if (uniqueItem!=null && uniqueItem.getStay()!=null) {
		                   invalidStay=(stays!=null && !stays.contains(uniqueItem.getStay())) || (settingRagInBatchStay==1 && stays==null && !uniqueItem.getStay().isIncludedRagInBatch());
		               }
		               
		               
		               if (assigned || returned) {
		                   if (assigned) {
		                       if (assignedItems==null) {
		                           assignedItems=new ArrayList();
		                       }
		                       assignedItems.add(uniqueItem);
		                   }
		                   if (returned) {
		                       if (returnedItems==null) {
		                           returnedItems=new ArrayList();
		                       }
		                       returnedItems.add(uniqueItem);
		                   }
		                   
		               } else
		               if (notDelivered) {
		                   if (notDeliveredItems==null) {
		                       notDeliveredItems=new ArrayList();
		                   }
		                   notDeliveredItems.add(uniqueItem);
		               } else if (invalidStay) {
		                   if (invalidStayItems==null) {
		                      invalidStayItems=new ArrayList();
		                      }
		                   invalidStayItems.add(uniqueItem);
		               } else {
		                   msg = "    " + ABSUtil.rightPad(uniqueItem.getPrimaryID(),20,' ') + " ";
		                   msg += ABSUtil.rightPad(crtProduct.getCode(),8,' ') + " ";
		                   msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
		                   msg += ABSUtil.rightPad(crtSizeDefinition.getCode(),8,' ');
		                   showMessage(proxyPL, logProcessing, msg,false);
		                   totalCustomer++;
		                   totalQty++;
		           }
	                      
	                       if (!testRun && !assigned && !returned && !notDelivered && !invalidStay) {
		                       
	                       	ArrayList normValueAndResValue = determineResidualValue(trans,uniqueItem,new java.sql.Date(System.currentTimeMillis()));
			               int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
			               double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
			               ProductListPerCustomer plpc = (ProductListPerCustomer)normValueAndResValue.get(2);
	                       
			               uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
			               
	                       ragUniqueItem(trans,false,true,uniqueItem,uniqueItem.getSizeDefinition(),calculatedPercentage,calculatedPercentage,
	                               normLifeTime,ragReason, uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), 
	                               null, null, -1, false,plpc,-1,3);
		               	 }
                      
                   }
                   
                  if (!testRun) {
                      trans.commit();
                  }
			      if (poolType!=1 && customer!=null) {
					totalNotRaggedCustomer=0;
					if (settingRagInBatchExtraLog==1) {
						printAssignedItems(assignedItems,proxyPL,logProcessing);
						assignedItems=null;
						printReturnedItems(returnedItems,proxyPL,logProcessing);
						returnedItems=null;
						if (notDeliveredItems!=null) {
	                        msg = "    "+ res.getString("msgNotRaggedNotDelivered");
           	                showMessage(proxyPL, logProcessing, msg,false);
           	                msg = "    " + ABSUtil.rightPad(res.getString("msgIDCode"),20,' ') + " ";
           	                msg += ABSUtil.rightPad(res.getString("msgProduct"),8,' ') + " ";
						    msg += ABSUtil.rightPad(res.getString("Product_Description"),30,' ') + " ";
						    msg += ABSUtil.rightPad(res.getString("msgSizeCode"),8,' ') + " ";
						    msg += ABSUtil.rightPad(res.getString("msg_repl_End_Date"),10,' ');
                            showMessage(proxyPL, logProcessing, msg,false);
                            Iterator it1 = notDeliveredItems.iterator();
                            while (it1.hasNext()) {
                                UniqueItemPool ui = (UniqueItemPool)it1.next();
                                String productDesc="";
                                if (ui.getProduct().getDescription(session.getCurrentLanguage())!=null) {
                                    productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
                                }	
                                msg = "    " + ABSUtil.rightPad(ui.getPrimaryID(),20,' ') + " ";
                			    msg += ABSUtil.rightPad(ui.getProduct().getCode(),8,' ') + " ";
						        msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
						        msg += ABSUtil.rightPad(ui.getSizeDefinition().getCode(),8,' ') + " ";
						        msg += ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
                            	showMessage(proxyPL, logProcessing, msg,false);
                            }
                        }
						printInvalidStayItems(invalidStayItems,proxyPL,logProcessing,false);
						if (invalidStayItems!=null) {
                    	    totalNotRaggedCustomer+=invalidStayItems.size();
                    	}
                    	invalidStayItems=null;
					}
                msg = res.getString("msgSPTotalCustomer")+ " "+ customer.getNumber() + " " + res.getString("msgSPRagged") + ": " + totalCustomer;
                if (settingRagInBatchExtraLog==1) {
                	msg+= " " + res.getString("msgSPNotRagged") + ": " + totalNotRaggedCustomer;
                }
                showMessage(proxyPL, logProcessing, msg,false);
			      }
			      if (poolType==1) {
					msg = res.getString("msgSPTotalRagStoc")+ ": " + totalQty;
					showMessage(proxyPL, logProcessing, msg,false);
			      }
                }
                msg = "";
                showMessage(proxyPL, logProcessing, msg,false);
                if (ragStockItems) { // Stock Items
                     // Process stock items
                     msg = res.getString("msgSPRagStock");
                     showMessage(proxyPL, logProcessing, msg,false);
                     SelectionCriteria scStock = (SelectionCriteria) sc.makeCopy();
                     scStock.addCondition("ragStockItems",1,Boolean.valueOf(true),9);
                     ArrayList allUniqueItemsToRag = pdUniqueItem.getUniqueItemsToRag(trans, scStock);
                     Iterator it = allUniqueItemsToRag.iterator();
                     long totalragStock = 0;
                     long prevCustID=-1;
                     while (it.hasNext()) {
                	     uniqueItem = (UniqueItem)it.next();
                	     if (uniqueItem.getRelatedCustomer()!=null && pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customerStockRelatedID,-1) &&
     	        			!pdCustomerRagReason.isCustomerRagReasonForCustomer(trans,customerStockRelatedID,ragReason.getID())) {
     	        			        	     
     	        			if (prevCustID!=uniqueItem.getRelatedCustomer().getID()) {
     	        			        	     
     	        				msg = res.getString("msgRagReason") + " " + ragReason.getCode() + " " +
     	        				res.getString("not allowed for customer") + " " +
     	        				uniqueItem.getRelatedCustomer().getNumber() + ".";
     	        				showMessage(proxyPL, logProcessing, msg,false);
     	        			}
     	        			        	     
     	        			prevCustID = uniqueItem.getRelatedCustomer().getID();
	        			
     	        			continue;
     	        		}
                	     
                	     // Item related data
                	     pdUniqueItem.loadInfo(trans,uniqueItem);
		                 pdUniqueItem.loadSecondaryIDInfo(trans,uniqueItem);
		                 pdProduct.loadInfo(trans,uniqueItem.getProduct());
		                 pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
		                 
		                 String productDesc="";
		                 if (uniqueItem.getProduct().getDescription(session.getCurrentLanguage())!=null) {
		                     productDesc = uniqueItem.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
		                 }
		                 
	                       boolean invalidStay=false;
			               if (uniqueItem!=null && uniqueItem.getStay()!=null) {
			                   invalidStay=(stays!=null && !stays.contains(uniqueItem.getStay())) || (settingRagInBatchStay==1 && stays==null && !uniqueItem.getStay().isIncludedRagInBatch());
			               }
			               if (invalidStay) {
			                   if (invalidStayItems==null) {
			                      invalidStayItems=new ArrayList();
			                      }
			                   invalidStayItems.add(uniqueItem);
			               } else {
		                 msg = ABSUtil.rightPad(uniqueItem.getPrimaryID(),20,' ') + " ";
		                 msg += ABSUtil.rightPad(uniqueItem.getProduct().getCode(),8,' ') + " ";
		                 msg += ABSUtil.rightPad(productDesc,30,' ') + " ";
		                 msg += ABSUtil.rightPad(uniqueItem.getSizeDefinition().getCode(),8,' ');
		                 showMessage(proxyPL, logProcessing, msg,false);
			               }
                      
                        if (!testRun && !invalidStay) {
                        	             		 
                        		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
                        		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
                        		pdUniqueItemFixedInfo.load(trans,uniqueItemFixedInfo);
                        		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReason);
                        		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation()!=null) {
                        			pdStockRoomLocation.loadInfo(trans,uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
                        		}
                        		
                        		uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans,uniqueItem.getID()));
                        		ragUniqueItemFromStock(trans, true, uniqueItem, ragReason, (!uniqueItem.isStockWithStandardSize()), false, null);
                           
	                        		
	                        		trans.commit();
                        	
                        }
                    	totalragStock++;
                    }
                    msg = res.getString("msgSPTotalRagStoc")+ " " + totalragStock;
                    showMessage(proxyPL, logProcessing, msg,false);
                }
        } catch (ProcessCancelledException pce){
            proxyPL.setCancelledMessage(nrRecords+" "+res.getString("proxyPL_CancelledMessage100"));
        } catch (Exception ex){
            ExceptionHandlerServer.handle(ex);
        } finally {
        		proxyPL.endProcess(session);
            if (trans!=null) {
      		   TransactionManager.getInstance().releaseTransaction(trans);
      	   }
		    try {
		        if (logProcessing!=null)    logProcessing.end();
		    }catch (Exception ex){
		        ExceptionHandlerServer.handle(ex);
		    }
        }
    }
}
