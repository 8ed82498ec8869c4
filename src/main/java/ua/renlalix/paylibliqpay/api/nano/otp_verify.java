/*
 * Sends a one-time password with the user's phone to an endpoint whose name the caller passes in.
 * It returns any redirect URL the server supplies. Unlike the base class, it judges the reply by
 * its status field and accepts ok as well as the 3DS/CVV verification status.
 */
package ua.renlalix.paylibliqpay.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.Api;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.models.Session;

public final class otp_verify extends JSONNanoMessage {
    private String mOtp;
    private String mPhone;
    /**
     * This is appended to the base URL, so it holds only the endpoint name.
     */
    private String mActionUrl;

    public otp_verify(Api api, Session session, String otp, String phone, String actionUrl) {
        super(api, session);
        this.mOtp = otp;
        this.mPhone = phone;
        this.mActionUrl = actionUrl;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + mActionUrl;
    }

    @Override
    public void encodeJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put(F_OTP, this.mOtp);
        // The phone must be non-null here. A missing leading plus is added, so 12345 is sent as
        // +12345.
        if (this.mPhone.startsWith("+")) {
            jsonObject.put(F_PHONE, this.mPhone);
        } else {
            jsonObject.put(F_PHONE, "+" + this.mPhone);
        }
    }

    @Override
    protected Response onReceive(String data) throws Exception {
        JSONObject response = getResponseBody(new JSONObject(data));
        String status = response.getString(F_STATUS);
        // Any other status, including a case variant of one of these two, goes to onReceiveError,
        // which throws with the reply's description and code.
        if (!status.equals(RESULT_OK) && !status.equals(F_STATUS_3DS_CVV_VERIFY)) {
            return onReceiveError(response);
        }
        return decodeJSON(response);
    }

    @Override
    public OtpResponse decodeJSON(JSONObject jsonObject) throws JSONException {
        OtpResponse otpResponse = new OtpResponse();
        // optString yields an empty string when redirect_to is absent, so the URL is then empty.
        String url = jsonObject.optString(F_URL);
        if(url != null){
            otpResponse.setUrl(url);
        }
        return otpResponse;
    }

    /**
     * This reuses the pay result type, but only its url is filled here.
     */
    public static class OtpResponse extends pay.PayResponce {}
}
