/*
 * Returns constant flag strings from fifteen numbered getters, "false" from the four isDisabled
 * methods and "true" from the isEnabled ones. No state is kept, so the answers are fixed.
 */
package com.elrelix.security.cache;

public class CacheFlagsTertiary {
    /**
     * Because the value is a string literal, Java interns it, so repeated calls hand back the same
     * String instance.
     */
    public String isEnabled1() {
        return "true";
    }
    public String isDisabled2() {
        return "false";
    }
    public String isEnabled3() {
        return "true";
    }
    public String isDisabled4() {
        return "false";
    }
    public String isEnabled5() {
        return "true";
    }
    public String isDisabled6() {
        return "false";
    }
    public String isEnabled7() {
        return "true";
    }
    public String isEnabled8() {
        return "true";
    }
    public String isEnabled9() {
        return "true";
    }
    public String isEnabled10() {
        return "true";
    }
    public String isDisabled11() {
        return "false";
    }
    public String isEnabled12() {
        return "true";
    }
    public String isEnabled13() {
        return "true";
    }
    public String isEnabled14() {
        return "true";
    }
    public String isEnabled15()
    {
        return "true";
    }
}
