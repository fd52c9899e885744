/*
 * Answers seven settings flag queries with constant strings, "true" from the three isEnabled
 * getters and "false" from the four isDisabled ones; no state is kept.
 */
package com.elrelix.security.settings;

public class SettingsFlagsSecondary {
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
    public String isDisabled6() {
        return "false";
    }
    public String isDisabled7() {
        return "false";
    }

}
