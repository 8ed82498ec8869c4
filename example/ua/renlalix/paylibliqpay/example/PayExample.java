package ua.renlalix.paylibliqpay.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.List;

import liqpay.LiqPayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.renlalix.framework.api.Message;
import ua.renlalix.paylibliqpay.Api;
import ua.renlalix.paylibliqpay.Host;
import ua.renlalix.paylibliqpay.Pay;
import ua.renlalix.paylibliqpay.models.Card;
import ua.renlalix.paylibliqpay.models.PayData;
import ua.renlalix.paylibliqpay.models.Transaction;

/**
 * An app's use of the library, run on Robolectric against the stand-in server in stubs/:
 * mvn -B test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    private List<Card> mCards;
    private List<Transaction> mHistory;
    private String mPaymentId;

    @Test
    public void run() throws Exception {
        LiqPayServer server = new LiqPayServer(0);
        System.setProperty("liqpay.url", server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        Pay pay = new Pay(app, new ua.renlalix.framework.api.Api.ApiEventListener<Api>() {
            @Override
            public void onApiStartRequest() {
            }

            @Override
            public void onApiFinishRequest() {
            }

            @Override
            public void onApiError(Api api, Message.ErrorCode code) {
                System.out.println("Error: " + code + " " + api.getLastServerFailCode() + " " + api.getErrorDescription());
            }
        }, "example-public-key");

        printCards(pay);

        PayData order = new PayData();
        order.setAmount("100.00");
        order.setCcy(Pay.CURRENCIES.UAH);
        order.setDescription("Order 1");
        pay.pay(order, callBack());
        WebView page = Host.openCardPage();
        System.out.println("Card page " + shadowOf(page).getLastLoadedUrl() + "; the payer enters 4111111111111111");
        Host.submitCard(page, "4111111111111111");
        Host.idleUntil(() -> mPaymentId != null);
        System.out.println("Paid on the card page: payment " + mPaymentId);

        printCards(pay);

        PayData second = new PayData();
        second.setAmount("25.50");
        second.setCcy(Pay.CURRENCIES.UAH);
        second.setDescription("Order 2");
        second.setCardToken(mCards.get(0).getToken());
        mPaymentId = null;
        pay.pay(second, callBack());
        Host.idleUntil(() -> mPaymentId != null);
        System.out.println("Paid with the saved card: payment " + mPaymentId);

        pay.getHistory(new Pay.GetHistoryCallBack() {
            @Override
            public void onGetHistorySuccess(List<Transaction> transactionList) {
                mHistory = transactionList;
            }

            @Override
            public void onGetHistoryFailed() {
                System.out.println("History failed");
            }
        });
        Host.idleUntil(() -> mHistory != null);
        System.out.println("History:");
        for (Transaction t : mHistory) {
            System.out.println("  " + t.getId() + " " + t.getAmount() + " " + t.getCurrency() + " " + t.getDescription()
                    + " " + t.getStatus() + " card " + t.getSenderCard() + " created " + t.getCreateDate() + " ended " + t.getEndDate());
        }

        System.clearProperty("liqpay.url");
        server.stop();
    }

    private void printCards(Pay pay) throws Exception {
        mCards = null;
        pay.getCards(new Pay.CardListCallBack() {
            @Override
            public void onGetCardListSuccess(List<Card> cardList) {
                mCards = cardList;
            }

            @Override
            public void onGetCardListFailed() {
                System.out.println("Card list failed");
            }
        });
        Host.idleUntil(() -> mCards != null);
        System.out.println("Saved cards: " + mCards.size());
        for (Card card : mCards) {
            System.out.println("  " + card.getNameCard() + (card.getDefault_card() ? " (default)" : "") + " token " + card.getToken());
        }
    }

    private Pay.PaymentCallBack callBack() {
        return new Pay.PaymentCallBack() {
            @Override
            public void onPaymentSuccess(String paymentId) {
                mPaymentId = paymentId;
            }

            @Override
            public void onPaymentFailed() {
                System.out.println("Payment failed");
            }
        };
    }
}
