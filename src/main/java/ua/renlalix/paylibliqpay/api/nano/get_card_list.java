/*
 * Fetches the session's saved cards from the card_list endpoint, sending only the common fields.
 * Each entry of the reply's card_list array becomes a Card, in the server's order.
 */
package ua.renlalix.paylibliqpay.api.nano;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.paylibliqpay.Api;
import ua.renlalix.paylibliqpay.api.JSONNanoMessage;
import ua.renlalix.paylibliqpay.models.Card;
import ua.renlalix.paylibliqpay.models.Session;

public final class get_card_list extends JSONNanoMessage {
    public get_card_list(Api api, Session session) {
        super(api, session);
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "card_list";
    }

    @Override
    public CardListResponse decodeJSON(JSONObject jsonObject) throws JSONException {

        CardListResponse cardList = new CardListResponse();

        // getJSONArray and the getBoolean and getString calls below throw when a key is missing,
        // so one incomplete card fails the whole decode. An empty array gives an empty list.
        JSONArray json_array = jsonObject.getJSONArray(F_CARD_LIST);
        Card arr[] = new Card[json_array.length()];
        for (int i = 0; i < json_array.length(); i++) {
            JSONObject json = json_array.getJSONObject(i);
            Card card = new Card();
            card.setDefault_card(json.getBoolean(F_DEFAULT_CARD));
            card.setToken(json.getString(F_CARD_TOKEN));
            card.setNameCard(json.getString(F_NAME_CARD));
            arr[i] = card;
        }
        for(Card t : arr){
            cardList.add(t);
        }

        return cardList;
    }

    /**
     * The list is itself a Response, so the card list is the message result.
     */
    public static final class CardListResponse extends ArrayList<Card> implements Response{

    }
}
