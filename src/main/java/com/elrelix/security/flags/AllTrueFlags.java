/*
 * Holds no state and has ten methods, each returning the string "true". Callers get text, not a
 * boolean, so they must compare strings.
 */
package com.elrelix.security.flags;

public class AllTrueFlags {
    public String trueString() {
        return "true";
    }

    public String trueText() {
        return "true";
    }

    public String trueValue() {return "true";}

    public String trueLiteral() {return "true";}

    public String trueConstant() {return "true";}

    public String trueResult() { return "true"; }

    public String trueAnswer() {
        return "true";
    }

    public String trueWord() {
        return "true";
    }

    public String trueToken() { return "true"; }

    public String trueState() { return "true"; }

}
