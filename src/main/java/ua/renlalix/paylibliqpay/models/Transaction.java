/*
 * Mutable record of one transaction's fields, each held as a String and stored by its setter
 * exactly as given. Nothing here parses, formats or cross-checks values, so dates, amounts and
 * codes keep whatever form the caller supplies, and any unset field reads as null.
 */
package ua.renlalix.paylibliqpay.models;

public class Transaction {

    private String mId;
    /**
     * Amount and its origin counterpart are separate fields; setting one never changes the other,
     * so each has to be set on its own.
     */
    private String mAmount;
    private String mAmountOrigin;
    /**
     * Currency and currency origin likewise sit side by side with no link between them.
     */
    private String mCurrency;
    private String mCurrencyOrigin;
    /**
     * Dates are plain strings, so comparing or sorting by them depends on the format the caller
     * stored.
     */
    private String mCreateDate;
    private String mEndDate;
    private String mDescription;
    private String mReceiverCard;
    private String mSenderCard;
    private String mStatus;
    /**
     * Error code is kept apart from the status; neither setter touches the other field.
     */
    private String mStatusErrCode;
    /**
     * Type and transaction type are two independent fields with their own accessors.
     */
    private String mType;
    private String mTransactionType;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public String getAmountOrigin() {
        return mAmountOrigin;
    }

    public void setAmountOrigin(String amountOrigin) {
        this.mAmountOrigin = amountOrigin;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public String getCurrencyOrigin() {
        return mCurrencyOrigin;
    }

    public void setCurrencyOrigin(String currencyOrigin) {
        this.mCurrencyOrigin = currencyOrigin;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate(String createDate) {
        this.mCreateDate = createDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        this.mEndDate = endDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getReceiverCard() {
        return mReceiverCard;
    }

    public void setReceiverCard(String receiverCard) {
        this.mReceiverCard = receiverCard;
    }

    public String getSenderCard() {
        return mSenderCard;
    }

    public void setSenderCard(String senderCard) {
        this.mSenderCard = senderCard;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getStatusErrCode() {
        return mStatusErrCode;
    }

    public void setStatusErrCode(String statusErrCode) {
        this.mStatusErrCode = statusErrCode;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getTransactionType() {
        return mTransactionType;
    }

    public void setTransactionType(String transactionType) {
        this.mTransactionType = transactionType;
    }
}
