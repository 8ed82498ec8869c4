/*
 * Shows a payment page in a portrait WebView and watches every resource URL it loads for the
 * payment provider's callback. When that callback appears, its query is parsed into a status and
 * either a payment id or an error code and description. The result is broadcast under the action
 * named in the "broad_cast_action" extra and delivered only inside this app's package. The
 * launching Intent must supply both that extra and the "url" extra.
 */
package ua.renlalix.paylibliqpay;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

public final class BrowserActivity extends Activity {

	private WebView mWebView;
	private String mBroadCastAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mWebView = new WebView(this);
		setContentView(mWebView);

		mBroadCastAction = getIntent().getStringExtra("broad_cast_action");
		mWebView.loadUrl(getIntent().getStringExtra("url"));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				setProgressBarIndeterminateVisibility(true);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setProgressBarIndeterminateVisibility(false);
				setTitle(mWebView.getTitle());
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// the payment page reports its result by loading this callback URL
				String startUrl = "https://www.liqpay.com/api/mob/callback?status=";
				if (url.startsWith(startUrl)) {

					// The status is read up to the first "&", so the callback URL is expected to
					// carry another parameter after it; "...?status=success&payment_id=42" gives
					// "success".
					String status = url.substring(
							url.indexOf("status=") + "status=".length(),
							url.indexOf("&"));

					// Any status other than "success" takes the error branch. On success,
					// everything after "payment_id=" to the end of the URL is the id, for example
					// "42".
					if (status.equals("success")) {
						String paymentId = url.substring(url.indexOf("payment_id=")
								+ "payment_id=".length(), url.length());
						Intent intent = new Intent(mBroadCastAction);
						intent.putExtra("status", "success");
						intent.putExtra("paymentId", paymentId);
						// setPackage limits delivery to receivers in this app, such as the one Pay
						// registers.
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
					} else {
						// The code is the text between "&err_code=" and "&err_descr=", and the
						// description runs to the end of the URL;
						// "...&err_code=7&err_descr=Card%20expired" yields "7" and, after
						// decoding, "Card expired".
						String errorCode = url.substring(url.indexOf("&err_code=")
								+ "&err_code=".length(), url.indexOf("&err_descr="));
						String errorDescription = url.substring(
								url.indexOf("&err_descr=") + "&err_descr=".length(), url.length());

						Intent intent = new Intent(mBroadCastAction);
						intent.putExtra("status", "error");
						intent.putExtra("error", errorCode);
						intent.putExtra("description_error", URLDecoder.decode(errorDescription));
						intent.setPackage(getPackageName());

						sendBroadcast(intent);
					}
				}

			}

		});

	}

}
