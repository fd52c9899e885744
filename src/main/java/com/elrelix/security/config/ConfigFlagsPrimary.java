/*
 * Provides eighteen numbered configuration flag getters, each a one-line method returning a string
 * literal. isDisabled4, isDisabled6 and isDisabled17 yield "false" and all others yield "true".
 * With no fields or parameters, the class needs no setup step and has no call-order rules.
 */
package com.elrelix.security.config;

public class ConfigFlagsPrimary {
    public String isEnabled1()
    {
        return "true";
    }
    public String isEnabled2() {
        return "true";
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
    public String isEnabled11() {
        return "true";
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
    public String isEnabled15() {
        return "true";
    }
    public String isEnabled16() {
        return "true";
    }
    /**
     * Returns "false" as a non-null String, so a caller that only tests for null would treat this
     * flag as set.
     */
    public String isDisabled17() {
        return "false";
    }
    public String isEnabled18() {
        return "true";
    }
}
