/*
 * Gson target for startVpn's JSON; the "vpn_server_list" array fills vpnServerList, which stays
 * null when that key is absent.
 */
package com.elrelix.security.channel;

import com.google.gson.annotations.SerializedName;
import com.elrelix.security.model.ServerConfig;

import java.util.ArrayList;

class VpnConfig {

    @SerializedName("vpn_server_list")
    ArrayList<ServerConfig> vpnServerList = null;

}
