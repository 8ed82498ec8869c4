/*
 * Wraps HttpURLConnection to send one GET or POST per call and hand the response body to a reader
 * callback. The constructor installs a TLS socket factory as the process-wide default for
 * HttpsURLConnection and keeps the ConnectivityManager that isSwitchedOn queries. http and httpRaw
 * both go through internalHttp and differ only in how they drain the input stream: one collects
 * UTF-8 text lines, the other passes raw byte chunks on. mTimeout is read at each request, so
 * setTimeout affects only later calls.
 */
package ua.renlalix.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetDevice {

    static {
        // On platform versions before Froyo, HTTP keep-alive is turned off for the whole process;
        // the static block runs once, when the class is loaded.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Platform default hostname verifier, captured once per instance and set on each HTTPS
     * connection that internalHttp opens.
     */
    private final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    private final SSLContext sslContext;
    private final ConnectivityManager connectivityManager;

    private int mTimeout;

    public interface ReadCallback {
        void onBufferRead(byte[] buffer, int length);
        void onReadFinish();
    }

    public interface ReadyReadCallback {
        public void onReadyRead(InputStream input) throws java.io.IOException;
    }

    public NetDevice(Context context) {
        try {
            sslContext = SSLContext.getInstance("TLS");
            // null trust managers: use the platform's default certificate validation
            sslContext.init(null, null, new SecureRandom());
            // This changes the default for every HttpsURLConnection created afterwards in the
            // process, not only this instance's. Any failure in getInstance or init is rethrown
            // unchecked, so the constructor either finishes fully or throws.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        // Default connect timeout in milliseconds; Pay raises it to 20000 after construction.
        setTimeout(5000);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setTimeout(int value) {
        mTimeout = value;
    }

    /**
     * Returns false both when there is no active network and when the active one is not connected.
     */
    public boolean isSwitchedOn() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns the whole body with every line ended by "\n", the last one included, so a body
     * "a\r\nb" becomes "a\nb\n"; an empty body gives "".
     */
    public String http(String sUrl, String params, boolean isGet, String contentType) throws TimeoutException, IOException {
        final StringBuilder sb = new StringBuilder();
        internalHttp(sUrl, params, isGet, contentType, new ReadyReadCallback() {
            @Override
            public void onReadyRead(InputStream input) throws IOException {
                String line = null;
                BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"), 8000);
                while ((line = in.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
        });
        return sb.toString();
    }

    /**
     * One 8192-byte buffer is reused for every chunk, so the callback must copy what it needs
     * before returning. onReadFinish runs once after end of stream, and not at all if a read
     * throws.
     */
    public void httpRaw(String sUrl, String params, boolean isGet, String contentType, final ReadCallback callback) throws TimeoutException, IOException {
        internalHttp(sUrl, params, isGet, contentType, new ReadyReadCallback() {
            @Override
            public void onReadyRead(InputStream input) throws IOException {
                byte[] buffer = new byte[8192];
                int i = 0;
                while ((i = input.read(buffer)) != -1) {
                    callback.onBufferRead(buffer, i);
                }
                callback.onReadFinish();
            }
        });
    }

    /**
     * Only the connect timeout is set; the read timeout stays at the connection's default. For
     * GET, params is appended after "?" as given, so it must already be URL-encoded. The response
     * code is checked only after the callback has consumed the body.
     */
    private void internalHttp(String sUrl, String params, boolean isGet, String contentType, ReadyReadCallback callback) throws java.util.concurrent.TimeoutException, java.io.IOException {
        HttpURLConnection connection = null;
        try {
            if (isGet) {
                URL url = new URL(sUrl + "?" + params);
                connection = (HttpURLConnection) url.openConnection();

                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }

                connection.setRequestMethod("GET");
                connection.setConnectTimeout(mTimeout);
                callback.onReadyRead(connection.getInputStream());
            } else {
                URL url = new URL(sUrl);
                connection = (HttpURLConnection) url.openConnection();

                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }

                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setConnectTimeout(mTimeout);
                connection.setAllowUserInteraction(false);
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-type", contentType);
                OutputStream outputStream = connection.getOutputStream();
                // getBytes() with no argument encodes the body in the platform's default charset.
                outputStream.write(params.getBytes());
                outputStream.flush();
                outputStream.close();

                callback.onReadyRead(connection.getInputStream());
            }

            // Any status other than 200 fails the call, even after the body was read, so a 201
            // response still reaches the callback before the IOException is thrown.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Wrong response code " + connection.getResponseCode());
            }
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, so each request releases its connection.
                connection.disconnect();
            }
        }
    }
}
