/*
 * Returns constant flag strings from nine getters, "true" from the six isEnabled methods and
 * "false" from the three isDisabled ones, with no state involved.
 */
package com.elrelix.security.config;

public class ConfigFlagsTertiary {
    public String isEnabled1()
    {
        return "true";
    }
    public String isEnabled2() {
        return "true";
    }
    public String isDisabled3() {
        return "false";
    }
    public String isEnabled4() {
        return "true";
    }
    public String isEnabled5() {
        return "true";
    }
    public String isEnabled6() {
        return "true";
    }
    public String isEnabled7() {
        return "true";
    }
    public String isDisabled8() {
        return "false";
    }
    /**
     * Gives the same constant answer as isDisabled8.
     */
    public String isDisabled9() {
        return "false";
    }
}
