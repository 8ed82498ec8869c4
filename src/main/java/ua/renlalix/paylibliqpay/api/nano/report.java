/*
 * Requests the transaction history and turns each entry of the reply's data array into a
 * Transaction, returned newest first. Timestamps arrive as epoch milliseconds and are stored by
 * convertUTC as UTC text in yyyy:MM:dd HH:mm:ss form. The sort parses that text back with the same
 * pattern and zone. Each entry needs an id and a numeric create_date; other fields fall back to
 * empty strings.
 */
package ua.renlalix.paylibliqpay.api.nano;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Api;
import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.models.Session;
import ua.renlalix.paylibliqpay.models.Transaction;

public final class report extends JSONNanoMessage {
    public report(Api api, Session session) {
        super(api, session);
    }

    @Override
    public String getUrl() {
        // The endpoint is report, taken from the class name.
        return super.getUrl() + this.getClass().getSimpleName();
    }

    @Override
    public ArchivResponse decodeJSON(JSONObject json) throws JSONException {
        ArchivResponse archivResponse = new ArchivResponse();
        JSONArray json_array = json.getJSONArray(F_TRANSACTIONS);

        Transaction arr[] = new Transaction[json_array.length()];
        Transaction transaction;

        for (int i = 0; i < json_array.length(); i++) {
            JSONObject j = json_array.getJSONObject(i);
            transaction = new Transaction();
            transaction.setId(j.getString(F_ID));
            transaction.setAmount(j.optString(F_AMOUNT));
            transaction.setAmountOrigin(j.optString(F_AMOUNT_ORIGIN));
            transaction.setCurrency(j.optString(F_CURRENCY));
            transaction.setCurrencyOrigin(j.optString(F_CURRENCY_ORIGIN));
            // An absent create_date gives an empty string, and parseLong then throws
            // NumberFormatException, failing the whole decode. A value of 0 becomes 1970:01:01
            // 00:00:00.
            transaction.setCreateDate(convertUTC(Long.parseLong(j.optString(F_CREATE_DATE))));

            String longEndDate = j.optString(F_END_DATE);
            // end_date is optional, and the literal text null counts as no value, leaving the end
            // date unset.
            if (longEndDate != null && !longEndDate.equals("null")) {
                transaction.setEndDate(convertUTC(Long.parseLong(longEndDate)));
            }

            transaction.setDescription(j.optString(F_DESCRIPTION));
            transaction.setReceiverCard(j.optString(F_RECEIVER_CARD));
            transaction.setSenderCard(j.optString(F_SENDER_CARD));
            transaction.setStatus(j.optString(F_STATUS));
            transaction.setStatusErrCode(j.optString(F_STATUS_ERR_CODE));
            transaction.setType(j.optString(F_TYPE));
            transaction.setTransactionType(j.optString(F_TRANSACTION_TYPE));

            arr[i] = transaction;
        }
        // Newest transactions first; the pattern and the zone match the ones used by convertUTC
        final SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Arrays.sort(arr, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                try {
                    final Date lhsDate = format.parse(lhs.getCreateDate());
                    final Date rhsDate = format.parse(rhs.getCreateDate());
                    // The arguments are swapped so the sort is descending: an entry at 2000 ms
                    // ranks before one at 1000 ms. Only whole seconds are compared, so entries in
                    // the same second compare equal and keep their order.
                    return Long.compare(rhsDate.getTime(), lhsDate.getTime());
                } catch (Exception e) {
                    // An unparsable date compares equal to every other entry.
                    return 0;
                }
            }
        });
        for (Transaction t : arr) {
            archivResponse.add(t);
        }
        return archivResponse;
    }

    /**
     * Renders epoch milliseconds as UTC text; for example, 60000 gives 1970:01:01 00:01:00.
     */
    private static String convertUTC(long date) {
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(date);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(calendar.getTime());
    }

    /**
     * The list is itself the Response, so the sorted transactions are the message result.
     */
    public static class ArchivResponse extends ArrayList<Transaction> implements Response {
    }
}
