/*
 * Sends typed request messages through a NetDevice, using one background thread per request, and
 * delivers results on a Handler bound to the constructing thread's looper, or to the main looper
 * if that thread has none. makeRequest builds a Message subclass by reflection, records its
 * ResponseListener in mResponceTable and starts the send thread through onMessageAlive. The thread
 * encodes the message, calls http and routes the outcome through Message.performFinishOk or
 * performFinishFailed back to makeResponceOk or makeResponceFailed, which post the listener
 * callback. As mResponceTable fills and empties, it also drives the start and finish progress
 * events sent to the ApiEventListener. Requests that hit a network failure wait in mMsgNet until
 * wakeNetMsg resends them.
 */
package ua.renlalix.framework.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.net.Authenticator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import ua.renlalix.framework.network.NetDevice;

/**
 * A is the concrete subclass type that the ApiEventListener receives in onApiError.
 */
public abstract class Api<A extends Api>{

    private static final int MSG_API_START_REQUEST = 1;
    private static final int MSG_API_FINISH_REQUEST = 2;
    private static final int MSG_API_CATCH_ERROR = 3;

    /**
     * Bound at construction, so every progress event and response callback runs on that looper's
     * thread and never on a send thread.
     */
    private final Handler mHandler;
    protected final Session mSession;
    private final ApiEventListener mEventListener;
    /**
     * Built once by the subclass; only its length and the types of its non-null entries take part
     * in constructor matching.
     */
    private final Object[] mInitParams;
    /**
     * Holds the constructor chosen for each message class, so the scan in makeRequestWide runs
     * once per class.
     */
    private final Map<Class, Constructor> mCache = new HashMap<>();
    /**
     * Holds the listener of each in-flight message, keyed by identity because Message overrides
     * neither equals nor hashCode; its size decides when the start and finish events fire.
     */
    private final Map<Message, ResponseListener> mResponceTable = new HashMap<>();
    private final NetDevice mNetDevice;
    /**
     * Holds messages whose send thread has not yet finished; syncWithMessage waits until its
     * message leaves this list.
     */
    private final List<Message> mSyncMessages = new LinkedList<>();

    /**
     * Written by send threads from ServerError.fail and not reset when a later request succeeds.
     */
    private String mLastServerFailCode;

    protected Api(NetDevice device, Session session, ApiEventListener<A> listener) {
        mSession = session;
        mNetDevice = device;
        mInitParams = createInitParams();
        mEventListener = listener;
        Looper looper = Looper.myLooper();
        if (looper == null) looper = Looper.getMainLooper();
        mHandler = new Handler(looper) {

            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case MSG_API_START_REQUEST:
                        mEventListener.onApiStartRequest();
                        break;

                    case MSG_API_FINISH_REQUEST:
                        mEventListener.onApiFinishRequest();
                        break;

                    case MSG_API_CATCH_ERROR:
                        mEventListener.onApiError(Api.this, (Message.ErrorCode) msg.obj);
                        break;
                }
            }

        };
    }

    public String getLastServerFailCode() {
        return mLastServerFailCode;
    }

    protected void setLastServerFailCode(String code) {
        mLastServerFailCode = code;
    }

    /**
     * True once a network failure has been reported and not yet reset; the monitor of mMsgNet
     * guards both this flag and the list of messages waiting for a resend.
     */
    private boolean mIsNetCalled = false;
    private List<Message> mMsgNet = new LinkedList<>();

    public boolean hasNetProblem() {
        synchronized (mMsgNet) {
            return mIsNetCalled;
        }
    }

    /**
     * Resends each queued message without progress events, then clears the queue and the flag
     * while still holding the lock. A resent thread that fails again blocks in onNetworkDisabled
     * until the lock is released, so it is queued afresh rather than lost by the clear.
     */
    public void wakeNetMsg() {
        if (mNetDevice.isSwitchedOn()) {
            synchronized (mMsgNet) {
                if (mIsNetCalled) {
                    for (Message m : mMsgNet) {
                        onMessageAlive(m, false);
                    }
                    mMsgNet.clear();
                    mIsNetCalled = false;
                }
            }
        } else {
            // With the device off nothing is resent, and the error goes to the event listener
            // directly on the calling thread, not through the handler.
            mEventListener.onApiError(this, Message.ErrorCode.CODE_NETWORK_ACCESS);
        }
    }

    /**
     * Gives up on the queued messages and drops every listener as well, so a late result for any
     * request reaches no callback.
     */
    public void wakeNetMsgManual() {
        synchronized (mMsgNet) {
            mIsNetCalled = false;
            mMsgNet.clear();
            synchronized (mResponceTable) {
                mResponceTable.clear();
            }
        }
    }

    /**
     * Drops all listeners without stopping the send threads; their results later take the
     * IllegalStateException path in onFinishRequest.
     */
    public void drain() {
        synchronized (mResponceTable) {
            mResponceTable.clear();
        }
    }

    protected abstract Object[] createInitParams();

    protected Message makeRequest(ResponseListener listener, Class<? extends Message> msgClass, Object... params) throws InvalidRequestException, InvalidParametersException {
        return makeRequestWide(listener, msgClass, true, params);
    }

    /**
     * Any failure here, including no matching constructor or an exception thrown by the
     * constructor itself, is rethrown as InvalidParametersException with the class's simple name
     * and the params.
     */
    protected Message makeRequestWide(ResponseListener listener, Class<? extends Message> msgClass, boolean isProgress, Object... params) throws InvalidRequestException, InvalidParametersException {
        try {
            Constructor constructor = null;
            Class[] classes = null;

            boolean hasConstructor = false;
            synchronized (mCache) {
                hasConstructor = mCache.containsKey(msgClass);
            }

            // The cache is keyed by class alone, so later calls reuse the constructor matched for
            // the first call's argument types; lookup and insert lock separately, so two threads
            // may both scan.
            if (hasConstructor) {
                synchronized (mCache) {
                    constructor = mCache.get(msgClass);
                }
            } else {
                // the last matching constructor is taken
                for (Constructor c : msgClass.getConstructors()) {
                    classes = c.getParameterTypes();
                    // Example: two init params and one request param need a three-parameter
                    // constructor. Null entries match any type, but a primitive parameter type
                    // never matches a non-null value, because isInstance is false for primitive
                    // classes.
                    if (classes.length == mInitParams.length + params.length) {
                        int i = 0;
                        boolean contains = true;
                        for (i = 0; i < mInitParams.length; i++) {
                            if (mInitParams[i] != null && !classes[i].isInstance(mInitParams[i])) {
                                contains = false;
                                break;
                            }
                        }

                        if (contains) {
                            for (i = 0; i < params.length; i++) {
                                if (params[i] != null && !classes[i + mInitParams.length].isInstance(params[i])) {
                                    contains = false;
                                    break;
                                }
                            }
                            if (contains) {
                                constructor = c;
                            }
                        }
                    }
                }

                if (constructor == null)
                    throw new Exception("Message constructor not found");

                synchronized (mCache) {
                    mCache.put(msgClass, constructor);
                }
            }

            // The constructor receives this Api and mSession first, then params, whatever
            // createInitParams returned.
            Object[] arg = new Object[2+params.length];
            arg[0] = this;
            arg[1] = mSession;
            for (int i = 0; i < params.length; i++) {
                arg[i+2] = params[i];
            }

            Message msg = (Message) constructor.newInstance(arg);

            // Registered before the send thread starts, so the listener is already in the table
            // when the thread reports back.
            synchronized (mResponceTable) {
                mResponceTable.put(msg, listener);
            }

            onMessageAlive(msg, true);

            return msg;

        } catch (Exception e) {
            if (mSession.debug) {
                e.printStackTrace();
            }
            throw new Api.InvalidParametersException(msgClass.getSimpleName(), params);
        }
    }

    protected void onMessageAlive(final Message message, final boolean isProgress) {
        // One thread per send; it must reach its finally block for syncWithMessage to return.
        Thread myThread = new Thread() {

            @Override
            public void run() {

                try {

                    // A switched-off device falls through to the generic catch below and is
                    // handled as a network failure.
                    if (!mNetDevice.isSwitchedOn()) throw new Exception();

                    String encodedStr = message.encode();
                    if (mSession.debug) {
                        Log.i("Api: send to " + message.getUrl(), encodedStr);
                    }

                    if (isProgress) {
                        synchronized (mResponceTable) {
                            // A size of 1 means this is the only pending request, so a new
                            // progress cycle begins: pending start and finish events are cancelled
                            // and start is signalled after 100 ms. A request that completes sooner
                            // cancels that start in onFinishRequest, so quick calls show no
                            // progress.
                            if (mResponceTable.size() == 1) {
                                if (mHandler.hasMessages(MSG_API_START_REQUEST)) {
                                    mHandler.removeMessages(MSG_API_START_REQUEST);
                                }
                                if (mHandler.hasMessages(MSG_API_FINISH_REQUEST)) {
                                    mHandler.removeMessages(MSG_API_FINISH_REQUEST);
                                }
                                mHandler.sendEmptyMessageDelayed(MSG_API_START_REQUEST, 100);
                            }
                        }
                    }

                    String answerStr = mNetDevice.http(message.getUrl(), encodedStr, message.isGet(), message.getMimeType());
                    if (mSession.debug) {
                        Log.i("Api: receive from " + message.getUrl(), answerStr);
                    }

                    // The answer is parsed on this thread; an exception from onReceive reaches the
                    // generic catch and is treated as a network failure.
                    onReceiveByMessage(message, answerStr);

                } catch (Message.ServerError e) {
                    if (mSession.debug) {
                        e.printStackTrace();
                    }
                    // ServerError extends Error, so only this clause catches it; its fail string
                    // becomes getLastServerFailCode.
                    mLastServerFailCode = e.fail;
                    message.performFinishFailed(Message.ErrorCode.CODE_SERVER_ERROR);
                } catch (TimeoutException e) {
                    message.performFinishFailed(Message.ErrorCode.CODE_TIMEOUT);
                } catch (FileNotFoundException e) {
                    message.performFinishFailed(Message.ErrorCode.CODE_PAGE_NOT_FOUND);
                } catch (Exception e) {
                    if (mSession.debug) {
                        e.printStackTrace();
                    }
                    // Any other exception, including a switched-off device or a parse failure,
                    // queues the message for a resend.
                    onNetworkDisabled(message);
                } finally {
                    // The message leaves the list before goSync notifies, so the woken waiter sees
                    // it gone and stops waiting.
                    synchronized (mSyncMessages) {
                        mSyncMessages.remove(message);
                    }
                    message.goSync();
                }

            }


        };
        // Listed until the thread ends, so that syncWithMessage sees whether it still runs.
        synchronized (mSyncMessages) {
            mSyncMessages.add(message);
        }
        myThread.start();
    }

    /**
     * Runs on the send thread; performFinishOk moves only the listener callback to the handler.
     */
    protected void onReceiveByMessage(Message message, String output) throws Exception {
        Response response = message.onReceive(output);
        message.performFinishOk(response);
    }

    /**
     * Only the first failure since the last reset reports CODE_NETWORK_ACCESS; later ones are
     * queued silently and wait for wakeNetMsg.
     */
    protected void onNetworkDisabled(Message message) {
        synchronized (mMsgNet) {
            mMsgNet.add(message);
            if (!mIsNetCalled) {
                mIsNetCalled = true;
                message.performFinishFailed(Message.ErrorCode.CODE_NETWORK_ACCESS);
            }
        }
    }

    void makeResponceFailed(final Message msg, final Message.ErrorCode code) {
        // Fires for every failure, and it is queued on the same handler before the callback, so
        // onApiError runs first.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_API_CATCH_ERROR, code));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A network failure keeps the listener so the message can still complete after
                    // a resend; the table then stays non-empty, so no finish event is scheduled.
                    if (Message.ErrorCode.CODE_NETWORK_ACCESS == code) {
                        onFinishRequest(msg, false).onInternetAccessError();
                    } else {
                        onFinishRequest(msg, true).onResponseError();
                    }
                } catch (IllegalStateException e) {
                    // Reached when drain or wakeNetMsgManual has already removed the listener; the
                    // result is dropped.
                    e.printStackTrace();
                }
            }
        });
    }

    void makeResponceOk(final Message message, final Response response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success always removes the listener, which completes the request.
                    onFinishRequest(message, true).onResponseOk(response);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When removeListener is true the listener is removed, so the message completes. Once the
     * table is empty, a finish event is scheduled 600 ms later and any pending start event is
     * cancelled. A missing listener throws IllegalStateException.
     */
    private ResponseListener onFinishRequest(Message msg, boolean removeListener) throws IllegalStateException {
        ResponseListener responseListener = null;
        synchronized (mResponceTable) {
            responseListener = mResponceTable.get(msg);
            if (removeListener) {
                mResponceTable.remove(msg);
            }
            if (mResponceTable.isEmpty()) {
                if (mHandler.hasMessages(MSG_API_START_REQUEST)) {
                    mHandler.removeMessages(MSG_API_START_REQUEST);
                }
                if (mHandler.hasMessages(MSG_API_FINISH_REQUEST)) {
                    mHandler.removeMessages(MSG_API_FINISH_REQUEST);
                }
                mHandler.sendEmptyMessageDelayed(MSG_API_FINISH_REQUEST, 600);
            }
            // checked last, so that a result dropped by drain still ends the progress
            if (responseListener == null) {
                throw new IllegalStateException();
            }
        }
        return responseListener;
    }

    /**
     * Throws if the message has no listener, which includes a message whose result has already
     * been delivered. It returns once the send thread has finished, but the callback was only
     * posted to the handler and may not have run yet.
     */
    public void syncWithMessage(Message message) {
        synchronized (mResponceTable) {
            if (!mResponceTable.containsKey(message)) {
                throw new RuntimeException("Message not found for sync");
            }
        }

        // The list is checked under the message's monitor, which goSync takes only after the send
        // thread has left the list, so a thread that ends before the wait is not missed. wait() may
        // wake spuriously, so it loops until the message has left mSyncMessages.
        do {

            // Interrupts are swallowed, and the loop checks again.
            try {
                synchronized (message) {
                    synchronized (mSyncMessages) {
                        if (!mSyncMessages.contains(message)) break;
                    }
                    message.wait();
                }
            } catch (InterruptedException e) {
            }

        } while (true);
    }

    /**
     * Start and finish arrive through the handler, and onApiError also comes directly from
     * wakeNetMsg.
     */
    public interface ApiEventListener<A extends Api> {

        void onApiStartRequest();
        void onApiFinishRequest();
        void onApiError(A api, Message.ErrorCode code);
    }

    public interface Callbackable extends ApiEventListener {

        void logout(Authenticator authenticator);

    }

    public static class InvalidRequestException extends IllegalArgumentException {

        public InvalidRequestException(String s) {
            super(s);
        }

    }

    public static class InvalidParametersException extends IllegalArgumentException {

        private final Object[] args;

        public InvalidParametersException(String message, Object[] args) {
            super(message);
            this.args = args;
        }

        public InvalidParametersException(String message, Exception e, Object[] args) {
            super(message, e);
            this.args = args;
        }
    }

}
