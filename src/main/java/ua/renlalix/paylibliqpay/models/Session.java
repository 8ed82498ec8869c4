/*
 * Framework session carrying a debug flag, plus an IMEI and public key fixed at construction.
 */
package ua.renlalix.paylibliqpay.models;

public class Session extends ua.renlalix.framework.api.Session {

    public final String mImei;
    public final String mPublicKey;

    public Session(boolean debug, String imei, String publicKey) {
        super(debug);
        mImei = imei;
        mPublicKey = publicKey;
    }
}
