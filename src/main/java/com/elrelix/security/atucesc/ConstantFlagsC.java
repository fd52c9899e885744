/*
 * Supplies thirteen fixed flag strings with no state. Flags 4, 8, 9 and 10 return "true" and every
 * other flag returns "false". The values are strings, so callers must compare or parse them
 * instead of using them as booleans.
 */
package com.elrelix.security.atucesc;

public class ConstantFlagsC {
    public String getFlag1() {
        return "false";
    }

    public String getFlag2() {
        return "false";
    }

    public String getFlag3() {
        return "false";
    }

    public String getFlag4() {
        return "true";
    }

    public String getFlag5() {
        return "false";
    }

    public String getFlag6() {
        return "false";
    }

    public String getFlag7() {
        return "false";
    }

    public String getFlag8() {
        return "true";
    }

    public String getFlag9() {
        return "true";
    }

    public String getFlag10() {
        return "true";
    }

    public String getFlag11() {
        return "false";
    }

    public String getFlag12() {
        return "false";
    }

    public String getFlag13() {
        return "false";
    }
}
