// Stand-in for the modem manager client library's ModemStatusManager (the platform's library,
// which speaks to the modem manager daemon; neither is available here). It keeps the subscribed
// listener, through which a caller delivers modem events as the daemon would; connect and acquire
// answer through the given listener, with an error for as many calls as a caller asked to fail.
package com.intel.internal.telephony;

public class ModemStatusManager {
    private static ModemStatusManager sInstance;

    private ModemEventListener mListener;
    private String mClientName;
    private boolean mAcquired;
    private int mConnects;
    private int mAcquires;
    private int mConnectFailures;
    private int mAcquireFailures;

    public static synchronized ModemStatusManager getInstance() throws InstantiationException {
        if (sInstance == null) {
            sInstance = new ModemStatusManager();
        }
        return sInstance;
    }

    public synchronized void subscribeToEvent(ModemEventListener listener, int status,
            int notifications) throws MmgrClientException {
        if (listener == null) {
            throw new MmgrClientException("no listener");
        }
        mListener = listener;
    }

    public void connectAsync(String clientName, AsyncOperationResultListener listener) {
        boolean fail;
        synchronized (this) {
            mConnects++;
            fail = mConnectFailures > 0;
            if (fail) {
                mConnectFailures--;
            } else {
                mClientName = clientName;
            }
        }
        answer(listener, fail ? new MmgrClientException("connect failed") : null);
    }

    public void acquireModemAsync(AsyncOperationResultListener listener) {
        boolean fail;
        synchronized (this) {
            mAcquires++;
            fail = mClientName == null || mAcquireFailures > 0;
            if (mAcquireFailures > 0) {
                mAcquireFailures--;
            }
            mAcquired = !fail;
        }
        answer(listener, fail ? new MmgrClientException("acquire failed") : null);
    }

    public synchronized void releaseModem() throws MmgrClientException {
        mAcquired = false;
    }

    private static void answer(AsyncOperationResultListener listener, Exception error) {
        if (error == null) {
            listener.onOperationComplete();
        } else {
            listener.onOperationError(error);
        }
    }

    /** The listener that subscribed, to which the daemon's events go. */
    public synchronized ModemEventListener getListener() {
        return mListener;
    }

    /** Makes the next count connects answer with an error. */
    public synchronized void failNextConnects(int count) {
        mConnectFailures = count;
    }

    /** Makes the next count acquires answer with an error. */
    public synchronized void failNextAcquires(int count) {
        mAcquireFailures = count;
    }

    public synchronized int getConnectCount() {
        return mConnects;
    }

    public synchronized int getAcquireCount() {
        return mAcquires;
    }

    public synchronized boolean isAcquired() {
        return mAcquired;
    }
}
