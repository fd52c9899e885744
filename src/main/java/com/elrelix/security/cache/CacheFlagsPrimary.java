/*
 * Answers a fixed series of flag queries with constant strings: each isEnabled getter returns
 * "true", each isDisabled getter returns "false", and offheap returns "true". There are no fields,
 * arguments or shared state, so calls may come in any order and every instance gives the same
 * answers.
 */
package com.elrelix.security.cache;

public class CacheFlagsPrimary {
    public String isEnabled1() {
        return "true";
    }
    public String isEnabled2() {
        return "true";
    }
    public String isDisabled3() {
        return "false";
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
    public String isDisabled7() {
        return "false";
    }
    /**
     * Named apart from the numbered getters but takes the eighth place in the series, so no
     * isEnabled8 or isDisabled8 exists here; it returns "true".
     */
    public String offheap() {
        return "true";
    }
    public String isDisabled9() {
        return "false";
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
    public String isEnabled16()
    {
        return "true";
    }
    public String isEnabled17()
    {
        return "true";
    }
    public String isEnabled18()
    {
        return "true";
    }
}
