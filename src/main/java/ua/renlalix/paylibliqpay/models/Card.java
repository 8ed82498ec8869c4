/*
 * Mutable holder for one card's name, token and default flag; nothing is validated, and until the
 * setters run the strings are null and the flag is false.
 */
package ua.renlalix.paylibliqpay.models;

public class Card {

    private boolean mDefaultCard;

    private String mName;

    private String mToken;

    public void setNameCard(String nameCard) {
        this.mName = nameCard;
    }

    public String getNameCard() {
        return mName;
    }

    public boolean getDefault_card() {
        return mDefaultCard;
    }

    public void setDefault_card(boolean default_card) {
        this.mDefaultCard = default_card;
    }


    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }
}
