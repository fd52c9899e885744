/*
 * Returns fixed build metadata (package name, channel, debug flag, build id, version code,
 * revision and version name) from a lazily created singleton. No value is read at runtime.
 */
package com.elrelix.security.core2;

public class AppInfo {
    private static AppInfo instance = null;
    private AppInfo(){}

    public static synchronized AppInfo getInstance(){
        if(instance == null){
            instance = new AppInfo();
        }
        return instance;
    }

    public String getPackageName() {
        return "com.elrelix.security";
    }

    public String getChannelCode(){
        return  "gp";
    }

    public boolean isDebugMode() { return  false;    }

    /**
     * Parses the decimal string on each call. The value fits in an int, so no
     * NumberFormatException is thrown.
     */
    public int getBuildId() { return Integer.valueOf("1695711190");  }

    public int getVersionCode() {
        return  10120;
    }

    public int getRevision() {
        return  150;
    }

    public String getVersionName() {
        return   "1.1.200";
    }
}
