/*
 * Supplies six fixed flag strings with no state. The first two return "false" and the remaining
 * four return "true".
 */
package com.elrelix.security.atucesc;

public class ConstantFlagsB {

    public String getFlag1() {
        return "false";
    }

    public String getFlag2() {
        return "false";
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

    public String getFlag6() {
        return "true";
    }
}
