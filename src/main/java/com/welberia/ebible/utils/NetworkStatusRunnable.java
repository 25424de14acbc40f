/*
 * Carries the last connectivity result to a listener: setNetworkStatus stores it, and run, when
 * posted to a Handler, passes it to the listener on that handler's thread.
 */
package com.welberia.ebible.utils;

public class NetworkStatusRunnable implements Runnable
{
	private boolean mNetworkStatus = false;

    OnNetworkStatusListener mListener = null;

    public NetworkStatusRunnable()
    {

    }

    public void setNetworkStatus(boolean status)
    {
        mNetworkStatus = status;
    }

    public void setOnNetworkStatusListener(OnNetworkStatusListener listener)
    {
        mListener = listener;
    }

	@Override
	public void run() {
		// With no listener set, running does nothing.
		if (mListener != null)
            mListener.onStatus(mNetworkStatus);
	}

    public interface OnNetworkStatusListener
    {
        /**
         * Executes when status of Internet connection is known.
         * @param status
         */
        public void onStatus(boolean status);
    }
}
