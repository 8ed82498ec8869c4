/*
 * Sends JSON requests and reads JSON replies for the payment library. onSend builds a request
 * object with the session's device hash, its public key and an android channel tag, then lets a
 * subclass add its own fields through encodeJSON. onReceive parses the reply and unwraps an
 * optional response envelope. If result is ok the body goes to decodeJSON, otherwise to
 * onReceiveError. Subclasses supply the endpoint name and these two hooks.
 */
package ua.renlalix.paylibliqpay.api;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Api;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.models.Session;

public abstract class JSONNanoMessage<R extends Response> extends NanoMessage<R> {
    protected static final String F_RESPONCE = "response";
    protected static final String F_NAME_CARD = "name";
    protected static final String F_IMEI = "hash_device";
    protected static final String F_PUBLIC_KEY = "public_key";
    protected static final String F_CARD_LIST = "card_list";
    protected static final String F_DEFAULT_CARD = "is_default";
    protected static final String F_RESULT = "result";
    protected static final String RESULT_OK = "ok";
    protected static final String F_PHONE = "phone";
    protected static final String F_AMOUNT = "amount";
    protected static final String F_CURRENCY = "currency";
    protected static final String F_DESCRIPTION = "description";
    protected static final String F_CARD_TOKEN = "card_token";
    protected static final String F_STATUS = "status";
    protected static final String F_CODE = "code";
    protected static final String F_STATUS_3DS_CVV_VERIFY = "3ds_cvv_verify";
    protected static final String F_OTP = "otp";
    protected static final String F_URL = "redirect_to";
    protected static final String F_PAYMENT_ID="payment_id";
    protected static final String F_TRANSACTIONS="data";
    protected static final String F_CREATE_DATE="create_date";
    protected static final String F_ID="id";
    protected static final String F_AMOUNT_ORIGIN="amount_origin";
    protected static final String F_CURRENCY_ORIGIN="currency_origin";
    protected static final String F_END_DATE="end_date";
    protected static final String F_RECEIVER_CARD="receiver_card";
    protected static final String F_SENDER_CARD="sender_card";
    protected static final String F_STATUS_ERR_CODE="status_err_code";
    protected static final String F_TYPE="type";
    protected static final String F_TRANSACTION_TYPE="transaction_type";

    /**
     * This key is capitalised, unlike the other request keys, and onSend always sends the value
     * android under it.
     */
    protected static final String F_CHANNEL = "Channel";

    public JSONNanoMessage(Api api, Session session) {
        super(api, session);
    }

    @Override
    protected String onSend() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(F_IMEI, session.mImei);
            jsonObject.put(F_PUBLIC_KEY, session.mPublicKey);
            jsonObject.put(F_CHANNEL, "android");
            // The common fields are written first, so a subclass that puts the same key in
            // encodeJSON replaces them.
            encodeJSON(jsonObject);
        } catch (JSONException ex) {
            performFinishFailed(Message.ErrorCode.CODE_WRONG_OUTPUT);
        }
        return jsonObject.toString();
    }

    @Override
    protected R onReceive(String data) throws Exception {
        // A reply of {"response":{"result":"ok",...}} and a bare {"result":"ok",...} both reach
        // the same body here.
        JSONObject response = getResponseBody(new JSONObject(data));
        // getString throws when result is absent, so such a reply fails with a JSONException
        // rather than taking the error path.
        String result = response.getString(F_RESULT);
        if (result.equals(RESULT_OK)) {
            return decodeJSON(response);
        }
        // Any value other than exactly ok, case included, takes the error path.
        return onReceiveError(response);
    }

    /**
     * The default throws, so onReceive never returns through here; a missing description or code
     * becomes an empty string through optString.
     */
    protected R onReceiveError(JSONObject response) throws Exception {
        throw new OneClickServerError(response.optString("description"), response.optString("code"));
    }

    /**
     * By default no fields are added; overrides add the endpoint's parameters.
     */
    protected void encodeJSON(JSONObject json) throws JSONException {}

    /**
     * The default result is an empty ResponseStub, cast unchecked to R; endpoints that carry a
     * payload override this.
     */
    protected R decodeJSON(JSONObject json) throws Exception {
        return (R) new ResponseStub();
    }

    public static class OneClickServerError extends Message.ServerError {
        public String description;

        public OneClickServerError(String description, String code) {
            super(code);
            this.description = description;
        }
    }

    /**
     * A body without a response key is returned as it is; being static, other code can unwrap a
     * reply the same way.
     */
    public static JSONObject getResponseBody(JSONObject jsonObject) throws JSONException {
        return jsonObject.has(JSONNanoMessage.F_RESPONCE) ? jsonObject.getJSONObject(JSONNanoMessage.F_RESPONCE) : jsonObject;
    }

}
