package e.p;

import android.content.Context;

/**
 * Compile stand-in for an obfuscated third-party class that ElreLixApp.attachBaseContext calls;
 * it does nothing more.
 */
public class a {
    public static void l(Context context) {
    }
}
