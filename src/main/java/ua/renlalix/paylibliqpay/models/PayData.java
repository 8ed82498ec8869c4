/*
 * Mutable holder for the parameters of one payment: phone, amount, currency, description, card
 * token and language. Setters store values as given without checks, so every field stays null
 * until it is set.
 */
package ua.renlalix.paylibliqpay.models;

import ua.renlalix.paylibliqpay.Pay;

public class PayData {

    private String mPhone;
    /**
     * Kept as a String, so no parsing or rounding of the amount happens here.
     */
    private String mAmount;
    private Pay.CURRENCIES mCurrency;
    private String mDescription;
    private String mCardToken;
    private Pay.LANGUAGES mLanguage;

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public Pay.CURRENCIES getCurrency() {
        return mCurrency;
    }

    /**
     * Named setCcy, yet it pairs with getCurrency and writes the same field.
     */
    public void setCcy(Pay.CURRENCIES currency) {
        this.mCurrency = currency;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getCardToken() {
        return mCardToken;
    }

    public void setCardToken(String cardToken) {
        this.mCardToken = cardToken;
    }

    public Pay.LANGUAGES getLanguage() {
        return mLanguage;
    }

    public void setLanguage(Pay.LANGUAGES language) {
        this.mLanguage = language;
    }
}
