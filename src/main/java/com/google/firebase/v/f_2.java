/*
 * Returns the string form of i.e_2.e, or null if loading that class throws NoClassDefFoundError.
 */
package com.google.firebase.v;

public final class f_2 {

    public static String a() {
        try {
            return i.e_2.e.toString();
        }catch (NoClassDefFoundError e){
            return null;
        }

    }
}
