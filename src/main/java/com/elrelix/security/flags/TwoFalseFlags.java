/*
 * Holds no state and has ten methods returning strings. Eight return "true"; falseString and
 * falseText return "false". Callers compare strings, not booleans.
 */
package com.elrelix.security.flags;

public class TwoFalseFlags {
    public String trueString() {
        return "true";
    }

    public String trueText() {
        return "true";
    }

    public String falseString() {
        return "false";
    }

    public String trueValue() {return "true";}

    public String trueLiteral() {return "true";}

    public String trueConstant() {
        return "true";
    }

    public String falseText() { return "false";}

    public String trueResult() {
        return "true";
    }

    public String trueAnswer() {
        return "true";
    }

    public String trueWord() {
        return "true";
    }

}
