/*
 * Supplies five fixed flag strings, each of them "true". No state is kept and no value ever
 * changes.
 */
package com.elrelix.security.atucesc;

public class ConstantFlagsA {

    public String getFlag1() {
        return "true";
    }

    public String getFlag2() {
        return "true";
    }

    public String getFlag3() {
        return "true";
    }

    public String getFlag4() {
        return "true";
    }

    public String getFlag5() {
        return "true";
    }
}
