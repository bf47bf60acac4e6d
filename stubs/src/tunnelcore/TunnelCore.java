// Stand-in for the tunnel core, a native library that can't be had here. It takes the JSON
// config and the interface that the VPN service hands it, refuses a config that does not parse
// or names no outbound server, and reports whether it runs. It moves no traffic, so stopping it
// has nothing to end.
package tunnelcore;

import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TunnelCore {
    private TunnelCore() {
    }

    public static boolean start(String config, ParcelFileDescriptor tun) {
        if (tun == null) {
            return false;
        }
        try {
            JSONArray outbounds = new JSONObject(config).getJSONArray("outbounds");
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject server = outbounds.getJSONObject(i).getJSONObject("settings")
                        .getJSONArray("vnext").getJSONObject(0);
                if (!server.getString("address").isEmpty() && server.getInt("port") > 0) {
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    public static void stop() {
    }
}
