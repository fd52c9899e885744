/*
 * Supplies sixteen numbered flag getters that return fixed string literals, "true" from each
 * isEnabled method and "false" from each isDisabled method. Nothing is stored or computed, so
 * results never vary between calls or instances.
 */
package com.elrelix.security.cache;

public class CacheFlagsSecondary {
    /**
     * Results are Strings, not booleans, so a caller must use equals or Boolean.parseBoolean;
     * writing if (isDisabled1()) will not compile.
     */
    public String isDisabled1() {
        return "false";
    }
    public String isDisabled2() {
        return "false";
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
    public String isDisabled10() {
        return "false";
    }
    public String isDisabled11() {
        return "false";
    }
    public String isDisabled12() {
        return "false";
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
