/*
 * Prints container stickers in advance for one distribution point. The caller sets the
 * distribution point and, if wanted, the requested delivery date, then calls launchDialog, which
 * asks how many stickers to print. print builds one ReportParam per sticker, stores them through
 * the application access manager to get a report run ID, and hands that ID together with plant,
 * business unit and language data to the report engine. distributionPoint must be set before
 * printing, because its ID is read for every sticker.
 */
package obvatia.forms.garment;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.forms.delivery.SelectContainerStickerReportDlg;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Date;

/**
 * Prints the container stickers in advance for one consumption point (distribution point), for
 * the delivery date requested: the user chooses how many stickers are printed.
 */
public class PrintContainerStickersForConsumptionPointForm {

	private Frame parentFrame;
	private DistributionPoint distributionPoint;
	private Date requestedDeliveryDate;

	public PrintContainerStickersForConsumptionPointForm(Frame parentFrame) {
		this.parentFrame = parentFrame;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setRequestedDeliveryDate(Date requestedDeliveryDate) {
		this.requestedDeliveryDate = requestedDeliveryDate;
	}

	/**
	 * Asks the number of stickers and prints them; nothing is printed when the dialog is
	 * cancelled.
	 */
	public void launchDialog() {
		SelectContainerStickerReportDlg dlg = new SelectContainerStickerReportDlg(parentFrame, 1);
		dlg.setVisible(true);
		// 3: the dialog was cancelled
		if (dlg.getSelectedAction() == 3 || dlg.getSelectedNoOfColi() < 1) {
			return;
		}
		try {
			print(dlg.getSelectedNoOfColi());
		} catch (Exception e) {
			// Errors are reported here and are not passed on to the caller.
			ExceptionHandler.handle(e);
		}
	}

	private void print(int noOfStickers) throws Exception {
		// The user's language is used when it translates descriptions, otherwise the plant's
		// language; it is then loaded again by ID from the server.
		Language language = ABSSettings.getCurrentLanguage().isTranslateDescription() ? ABSSettings.getCurrentLanguage()
				: ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage();
		language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(language.getID(), Language.class);
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		// The stickers are numbered from 1; 3 stickers give three parameters with the same
		// distribution point ID and numbers 1, 2 and 3.
		for (int k = 1; k <= noOfStickers; k++) {
			ReportParam rp = new ReportParam(distributionPoint.getID(), k);
			rp.setNumber1Value(-1);
			rp.setNumber4Value(-1);
			rp.setStringValue2(language.getCode());
			parameters.add(rp);
		}
		ReportEngineNew ren = new ReportEngineNew("ContainerStickersInAdvance.rpt");
		// java.sql.Date prints as yyyy-mm-dd; without a requested date, ABSUtil's maximum date is
		// passed instead.
		ren.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(requestedDeliveryDate != null
				? new java.sql.Date(requestedDeliveryDate.getTime()) : ABSUtil.getABSMaxDate()));
		ren.setParameter("{?PARAM_STOP_NUMBER}", "0");
		ren.setParameter("{?PARAM_PLANT_NAME}", ABSSettings.getCurrentBusinessUnit().getPlant().getName());
		String phone = ABSSettings.getCurrentBusinessUnit().getPlant().getPhoneNo();
		// A missing phone number is passed as an empty string.
		ren.setParameter("{?PARAM_PLANT_PHONE_NO}", phone == null ? "" : phone);
		ren.setParameter("{?PARAM_BUSINESSUNIT_DESC}", ABSSettings.getCurrentBusinessUnit().getDescription());
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
		// The parameters are stored on the server first; the report is linked to them only by the
		// run ID passed below.
		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		PrintingEngineManager.getInstance().print(ren);
	}
}
