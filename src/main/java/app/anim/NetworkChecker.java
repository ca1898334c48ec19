/*
 * Reports whether the device has a usable network connection, using one of two strategies chosen
 * at construction; the connectivity field must be set before isOnline is called. Strategy 0
 * requires the legacy active NetworkInfo to be both available and connected. Every other strategy
 * value looks at the active Network's capabilities instead.
 */
package app.anim;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public final class NetworkChecker
{
    public final int strategy;

    public ConnectivityManager connectivity;

    public final boolean isOnline()
    {
        switch (strategy)
        {
        // Legacy check: with no active network info, the result is false.
        case 0:
            final NetworkInfo info =
                connectivity
                .getActiveNetworkInfo(  );
                  return info != null && info.
                                 isAvailable  (    )   &&
                                  info.     isConnected(       );
        // Counts as online only if the active network has an ethernet, Wi-Fi or cellular
        // transport; a missing network, missing capabilities, or any other transport on its own
        // gives false.
        default:
            boolean result = false;final ConnectivityManager connectivity = this.
                                      connectivity;
            Network network = connectivity.getActiveNetwork( );
               if (network != null)
               {final NetworkCapabilities capabilities =
                      connectivity.getNetworkCapabilities(network);
              if (capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET    ) ||
                  capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI        ) ||
                  capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR    )
                  )) result=true; }
              return result;
        }
    }

    public NetworkChecker(int mode)
    {
        this.strategy = mode;
    }
}
