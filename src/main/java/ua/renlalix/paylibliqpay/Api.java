/*
 * Payment API built on the framework Api, exposing three package-private requests (card list,
 * payment, history), each handed to makeRequest with its nano message class and, for payment, the
 * PayData. It keeps the latest server error description in mErrorDescription. That field is filled
 * from a OneClickServerError raised while a response is handled, or by Pay from a browser result,
 * and it is cleared when the network is disabled.
 */
package ua.renlalix.paylibliqpay;

import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.api.Session;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.api.nano.get_card_list;
import ua.renlalix.paylibliqpay.api.nano.pay;
import ua.renlalix.paylibliqpay.api.nano.report;
import ua.renlalix.paylibliqpay.models.PayData;

public class Api extends ua.renlalix.framework.api.Api {
	private String mErrorDescription;

	public String getErrorDescription() {
		return mErrorDescription;
	}

	public Api(NetDevice netDevice, Session session, ua.renlalix.framework.api.Api.ApiEventListener eventListener) {
		super(netDevice, session, eventListener);
	}

	Message get_card_list(ResponseListener<get_card_list.CardListResponse> listener) {
		return makeRequest(listener, get_card_list.class);
	}

	Message pay(PayData payData,	ResponseListener<pay.PayResponce> listener) {
		return makeRequest(listener, pay.class, payData);
	}
	Message history(ResponseListener<report.ArchivResponse> listener) {
		return makeRequest(listener, report.class);
	}

	@Override
	protected void onNetworkDisabled(Message message) {
		// Clears both the description and the fail code before the framework's own handling, so an
		// outage is not reported with a stale server error.
		setLastServerErrorDescription(null);
		setLastServerFailCode(null);
		super.onNetworkDisabled(message);
	}

	@Override
	protected Object[] createInitParams() {
		// Supplies this instance and the session as the init values the framework asks for.
		return new Object[] { this, mSession };
	}

	@Override
	protected void setLastServerFailCode(String lastServerFailCode) {
		// Overridden without change so that Pay, in this package, can call it on an Api reference.
		super.setLastServerFailCode(lastServerFailCode);
	}

	protected void setLastServerErrorDescription(String errorDescription) {
		mErrorDescription = errorDescription;
	}

	@Override
	protected void onReceiveByMessage(Message message, String received)
			throws Exception {
		try {
			super.onReceiveByMessage(message, received);
		} catch (JSONNanoMessage.OneClickServerError e) {
			// The description is stored and the same exception is rethrown, so the framework's
			// error handling still runs.
			mErrorDescription = e.description;
			throw e;
		}
	}
}
