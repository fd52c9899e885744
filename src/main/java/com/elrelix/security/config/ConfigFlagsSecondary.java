/*
 * Answers twelve configuration flag queries with fixed strings, "false" from isDisabled6 and
 * isDisabled7 and "true" from the other ten. No state or inputs affect the results.
 */
package com.elrelix.security.config;

public class ConfigFlagsSecondary {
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
    public String isEnabled4() {
        return "true";
    }
    public String isEnabled5() {
        return "true";
    }
    /**
     * Returns the literal "false", which Boolean.parseBoolean turns into false.
     */
    public String isDisabled6() {
        return "false";
    }
    public String isDisabled7() {
        return "false";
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
}
