/*
 * Public entry point of the payment library. The constructor builds a Session (debuggable flag,
 * phone serial, public key), a NetDevice with a 20 s connect timeout, and an Api whose event
 * listener forwards to the caller's. getCards, pay and getHistory check their arguments, issue the
 * matching Api request, and turn the response into the caller's callback. When a payment response
 * carries a URL, pay opens BrowserActivity and registers mReceiver for a fresh action; the
 * browser's broadcast then finishes the payment through mPaymentCallBack. mPaymentCallBack and
 * mCallBackAction hold only the latest payment, so overlapping payments share them.
 */
package ua.renlalix.paylibliqpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.UUID;

import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.framework.utils.SerialUtils;
import ua.renlalix.paylibliqpay.api.nano.get_card_list;
import ua.renlalix.paylibliqpay.api.nano.pay;
import ua.renlalix.paylibliqpay.api.nano.report;
import ua.renlalix.paylibliqpay.models.Card;
import ua.renlalix.paylibliqpay.models.PayData;
import ua.renlalix.paylibliqpay.models.Session;
import ua.renlalix.paylibliqpay.models.Transaction;

public final class Pay {

    private final Api mApi;
    private final Context mContext;
    private final Session mSession;
    /**
     * Replaced on every pay() call; mReceiver reports the browser result to whichever callback was
     * stored last.
     */
    private PaymentCallBack mPaymentCallBack;
    /**
     * Action of the payment currently waiting for a browser result; null until the first payment
     * opens the browser.
     */
    private String mCallBackAction;
    private ua.renlalix.framework.api.Api.ApiEventListener<Api> mApiEventListener;
    /**
     * Prefix of each per-payment broadcast action; a UUID is appended to it.
     */
    private static final String m3dsCvvVerify = "3ds_cvv_verify";

    public enum CURRENCIES {
        UAH, USD, RUB, EUR
    }

    public enum LANGUAGES {
        en, ru
    }

    public enum FieldException {
        amount_is_null, currency_is_null, description_is_null, callBack_is_null;
    }

    public Pay(Context context, final ua.renlalix.framework.api.Api.ApiEventListener<Api> apiEventListener, String public_key) {
        mApiEventListener = apiEventListener;
        mContext = context;
        String packageName = mContext.getPackageName();
        boolean debug;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(packageName, 0);
            // Debug is true when the host app is debuggable; if the package lookup fails, the
            // session is treated as non-debug.
            debug = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ex) {
            debug = false;
        }

        mSession = new Session(debug, SerialUtils.getPhoneSerial(context), public_key);

        NetDevice device = new NetDevice(context);
        device.setTimeout(20000);
        // The wrapper clears the last fail code at the start of each request, so an earlier
        // failure is not blamed on a new request; the other events pass through unchanged.
        mApi = new Api(device, mSession, new ua.renlalix.framework.api.Api.ApiEventListener<Api>() {
            @Override
            public void onApiStartRequest() {
                mApi.setLastServerFailCode(null);
                apiEventListener.onApiStartRequest();
            }

            @Override
            public void onApiFinishRequest() {
                apiEventListener.onApiFinishRequest();
            }

            @Override
            public void onApiError(Api api, Message.ErrorCode code) {
                apiEventListener.onApiError(api, code);

            }

        });
    }

    private void startActivity(String url, String callBackAction) {
        Intent intent = new Intent(mContext, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("broad_cast_action", callBackAction);
        // NEW_TASK is set because mContext may be a non-Activity context, and starting an activity
        // from one requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the broadcast for the current action is handled. The receiver is then
            // unregistered, so one page can complete at most one payment.
            if (mCallBackAction != null && mCallBackAction.equals(intent.getAction())) {
                // the page reports once per payment; registered again by the next one
                mContext.unregisterReceiver(this);
                String status = intent.getStringExtra("status");
                if (status.equals("success")) {
                    mPaymentCallBack.onPaymentSuccess(intent.getStringExtra("paymentId"));
                } else if (status.equals("error")) {
                    // An error carrying a code is stored on the Api and reported as
                    // CODE_SERVER_ERROR. onPaymentFailed follows whether or not a code was
                    // present.
                    if (intent.getStringExtra("error") != null) {
                        mApi.setLastServerFailCode(intent.getStringExtra("error"));
                        mApi.setLastServerErrorDescription(intent.getStringExtra("description_error"));
                        mApiEventListener.onApiError(mApi, Message.ErrorCode.CODE_SERVER_ERROR);
                    }
                    mPaymentCallBack.onPaymentFailed();
                }
            }
        }
    };

    public void getCards(final CardListCallBack callBack) throws Exception {
        if (callBack == null)
            throw new NullPointerException(FieldException.callBack_is_null.toString());

        mApi.get_card_list(new ResponseListener<get_card_list.CardListResponse>() {

            @Override
            public void onResponseOk(get_card_list.CardListResponse responce) {
                callBack.onGetCardListSuccess(responce);
            }

            @Override
            public void onResponseError() {
                callBack.onGetCardListFailed();
            }
        });
    }

    public void pay(PayData payData, final PaymentCallBack callBack) throws Exception {
        // The callback is stored before the checks below, so the receiver uses it even if this
        // payment is later rejected.
        mPaymentCallBack = callBack;
        if (callBack == null)
            throw new NullPointerException(FieldException.callBack_is_null.toString());

        if (payData.getAmount() == null)
            throw new NullPointerException(FieldException.amount_is_null.toString());

        if (payData.getCurrency() == null)
            throw new NullPointerException(FieldException.currency_is_null.toString());

        if (payData.getDescription() == null)
            throw new NullPointerException(FieldException.description_is_null.toString());

        mApi.pay(payData, new ResponseListener<pay.PayResponce>() {
            @Override
            public void onResponseOk(pay.PayResponce responce) {
                // With no URL (null or empty), success is reported only when a payment id is
                // present; otherwise neither callback runs.
                if (responce.getUrl() == null || (responce.getUrl().length() == 0)) {
                    if (responce.getPaymentId() != null) {
                        callBack.onPaymentSuccess(responce.getPaymentId());
                    }
                } else {
                    // 3-D Secure / CVV check runs in the browser, result comes back as a broadcast
                    mCallBackAction = m3dsCvvVerify + "." + UUID.randomUUID().toString();
                    startActivity(responce.getUrl(), mCallBackAction);
                    // The receiver is registered after the activity is started; the random UUID
                    // keeps a broadcast from an earlier page from matching this action.
                    mContext.registerReceiver(mReceiver, new IntentFilter(mCallBackAction));

                }
            }

            @Override
            public void onResponseError() {
                callBack.onPaymentFailed();
            }
        });
    }


    public void getHistory(final GetHistoryCallBack callBack) throws Exception {
        if (callBack == null)
            throw new NullPointerException(FieldException.callBack_is_null.toString());

        mApi.history(new ResponseListener<report.ArchivResponse>() {
            @Override
            public void onResponseOk(report.ArchivResponse responce) {
                callBack.onGetHistorySuccess(responce);
            }

            @Override
            public void onResponseError() {
                callBack.onGetHistoryFailed();
            }
        });
    }

    /**
     * onGetCardListSuccess is handed the CardListResponse itself, so that response type is a List
     * of Card; the same holds for ArchivResponse with Transaction.
     */
    public interface CardListCallBack {
        void onGetCardListSuccess(List<Card> cardList);

        void onGetCardListFailed();
    }

    public interface GetHistoryCallBack {
        void onGetHistorySuccess(List<Transaction> transactionList);

        void onGetHistoryFailed();
    }

    public interface PaymentCallBack {
        void onPaymentSuccess(String paymentId);

        void onPaymentFailed();
    }


}
