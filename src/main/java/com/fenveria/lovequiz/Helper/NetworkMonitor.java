/*
 * Tracks connectivity changes and tells registered listeners when the connection comes up or goes
 * down. getInstance() builds the single monitor with the app context. Its constructor subscribes
 * to platform events, either the default-network callback or the CONNECTIVITY_ACTION broadcast,
 * depending on SdkVersionCheck. Listeners live in one static list guarded by that list's lock, and
 * notifications iterate over a snapshot of it. isConnected() is static, so it can be polled
 * without an instance, and pingServer() hands a reachability check to ApiClient.
 */
package com.fenveria.lovequiz.Helper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.api.ApiClient;

import java.util.ArrayList;

public class NetworkMonitor
{
    private Context context;
    private static ConnectivityManager connectivityManager;
    private static NetworkMonitor instance;
    /**
     * Static and shared by every instance, and every access synchronizes on this list.
     */
    private static ArrayList<NetworkStateListener> listeners;
    private static ApiClient apiClient;
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
    {
        // Only onAvailable and onLost are forwarded to listeners. Losing, capability and
        // link-property changes are ignored.
        @Override
        public void onAvailable(Network network)
        {
            notifyListeners(ConnectionState.CONNECTED);
        }

        @Override
        public void onLost(Network network)
        {
            notifyListeners(ConnectionState.DISCONNECTED);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive)
        {
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
        {
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
        {
        }
    };

    static
    {
        listeners = new ArrayList<>();
        // The ApiClient is fetched once when the class loads, before any instance exists.
        apiClient = ApiClient.getInstance();
    }

    public interface NetworkStateListener
    {
        void onConnectionStateChanged(ConnectionState state);
    }

    public enum ConnectionState
    {
        CONNECTED,
        DISCONNECTED;
    }

    @SuppressLint("NewApi")
    private NetworkMonitor(Context context)
    {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // registerDefaultNetworkCallback is an API 24 method. With no handler given, its callbacks
        // arrive on a system thread rather than the main thread, so listeners fed from it must not
        // touch views directly.
        if (SdkVersionCheck.isSdkInRange(24, -1))
        {
            if (connectivityManager != null)
            {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
        }

        if (SdkVersionCheck.isSdkInRange(21, 24))
        {
            IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
            this.context.registerReceiver(connectivityReceiver, networkStateFilter);
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver
    {
        /**
         * Each broadcast re-reads isConnected() rather than reading the intent's extras.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (isConnected())
            {
                notifyListeners(ConnectionState.CONNECTED);
            }

            if (!isConnected())
            {
                notifyListeners(ConnectionState.DISCONNECTED);
            }
        }
    }

    public static boolean isConnected()
    {
        boolean result = false;

        // result starts false, so a missing service, no active network or any exception leaves it
        // false. Only an active network that is both available and connected returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) LoveQuiz.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null)
                {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    if (networkInfo != null)
                    {
                        if (networkInfo.isAvailable() && networkInfo.isConnected())
                        {
                            result = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            try
            {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) LoveQuiz.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null)
                {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    if (networkInfo != null)
                    {
                        if (networkInfo.isAvailable() && networkInfo.isConnected())
                        {
                            result = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Synchronized so that concurrent first calls build only one monitor and register platform
     * callbacks only once.
     */
    public static synchronized NetworkMonitor getInstance()
    {
        if (instance == null)
        {
            instance = new NetworkMonitor(LoveQuiz.getContext());
        }

        return instance;
    }

    public void addListener(NetworkStateListener listener)
    {
        synchronized (listeners)
        {
            // Duplicates by equals() are ignored, so a listener added twice still gets one
            // notification per event.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public void pingServer(final ApiClient.HeadCallback listener)
    {
        // The result arrives through the given callback, not through the state listeners.
        apiClient.ping(listener);
    }

    private void notifyListeners(ConnectionState state)
    {
        ArrayList<NetworkStateListener> snapshot;

        synchronized (listeners)
        {
            // Copying under the lock lets listeners add or remove themselves during a callback
            // without ConcurrentModificationException, and it runs the callbacks outside the lock.
            // Changes made during one round take effect from the next round.
            snapshot = new ArrayList<>(listeners);
        }

        for (int i = 0; i < snapshot.size(); i++)
        {
            NetworkStateListener listener = snapshot.get(i);

            if (listener != null)
            {
                listener.onConnectionStateChanged(state);
            }
        }
    }

    public void removeListener(NetworkStateListener listener)
    {
        synchronized (listeners)
        {
            // Removing a listener that is not registered does nothing.
            if (listeners.contains(listener))
            {
                listeners.remove(listener);
            }
        }
    }
}
