/*
 * Holds sixteen settings flag getters that each return a fixed string literal, "false" from
 * isDisabled1 and isDisabled3 and "true" from every isEnabled method. Nothing is stored or shared,
 * so any instance and call order give the same results.
 */
package com.elrelix.security.settings;

public class SettingsFlagsPrimary {
    /**
     * Comparing this result with == against a "false" literal works only because string literals
     * are interned; equals is the dependable check.
     */
    public String isDisabled1() {
        return "false";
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
    public String isEnabled15()
    {
        return "true";
    }
    public String isEnabled16()
    {
        return "true";
    }

}
