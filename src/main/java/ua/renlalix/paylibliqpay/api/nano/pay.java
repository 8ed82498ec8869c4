/*
 * Starts a payment from a PayData, sending its phone, amount, currency and description on top of
 * the common session fields. A saved card token and a language are added when set. The endpoint
 * name comes from the class's simple name. The reply's status, redirect URL and payment id come
 * back in a PayResponce, a type the OTP step also returns.
 */
package ua.renlalix.paylibliqpay.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.Api;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.models.PayData;
import ua.renlalix.paylibliqpay.models.Session;

public final class pay extends JSONNanoMessage {
    PayData mPayData;

    public pay(Api api, Session session, PayData payData) {
        super(api, session);
        this.mPayData = payData;
    }

    @Override
    protected String getUrl() {
        // getSimpleName gives pay, so the class name is the endpoint, and renaming the class
        // changes the URL.
        return super.getUrl() + this.getClass().getSimpleName();
    }

    @Override
    public void encodeJSON(JSONObject jsonObject) throws JSONException {

        // Here the phone is optional, unlike in otp_verify; when present, a missing plus is
        // prefixed.
        if (mPayData.getPhone() != null) {
            if (mPayData.getPhone().startsWith("+")) {
                jsonObject.put(F_PHONE, mPayData.getPhone());
            } else {
                jsonObject.put(F_PHONE, "+" + mPayData.getPhone());
            }
        }

        jsonObject.put(F_AMOUNT, mPayData.getAmount());
        // Currency and language are sent as their toString text. A null currency throws here, so
        // it is required.
        jsonObject.put(F_CURRENCY, mPayData.getCurrency().toString());
        jsonObject.put(F_DESCRIPTION, mPayData.getDescription());

        // card_token is sent only when a token is set.
        if (mPayData.getCardToken() != null) {
            jsonObject.put(F_CARD_TOKEN, mPayData.getCardToken());
        }
        if (mPayData.getLanguage() != null) {
            jsonObject.put("language", mPayData.getLanguage().toString());
        }
    }

    @Override
    public PayResponce decodeJSON(JSONObject json) throws JSONException {

        PayResponce payResponce = new PayResponce();
        // All three use optString, so a missing key becomes an empty string rather than failing
        // the decode.
        payResponce.setPaymentStatus(json.optString(F_STATUS));
        payResponce.setUrl(json.optString(F_URL));
        payResponce.setPaymentId(json.optString(F_PAYMENT_ID));
        return payResponce;
    }

    /**
     * Extending PayData lets a result carry request fields too, but decodeJSON fills only these
     * three.
     */
    public static class PayResponce extends PayData implements Response {
        private String paymentStatus;
        private String url;
        private String paymentId;

        public void setPaymentId(String paymentId) {
            this.paymentId = paymentId;
        }

        public String getPaymentId() {
            return paymentId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPaymentStatus() {
            return paymentStatus;
        }

        public void setPaymentStatus(String paymentStatus) {
            this.paymentStatus = paymentStatus;
        }
    }
}
