package i;

/**
 * Compile stand-in for an obfuscated third-party class whose field com.google.firebase.v.f_2
 * reads; it does nothing more.
 */
public class e_2 {
    public static final Object e = new Object();
}
