/*
 * Returns fixed settings flag strings from thirteen getters: "false" from isDisabled1, isDisabled5
 * and isDisabled9, and "true" from the ten isEnabled methods. There are no fields or parameters,
 * so results never change.
 */
package com.elrelix.security.settings;

public class SettingsFlagsTertiary {
    public String isDisabled1() {
        return "false";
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
    public String isDisabled5() {
        return "false";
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
    public String isDisabled9() {
        return "false";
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
    /**
     * The last getter in the series; like the other isEnabled methods it returns "true".
     */
    public String isEnabled13() {
        return "true";
    }

}
