/*
 * Holds no state and has eight methods returning strings. Seven return "true"; falseString alone
 * returns "false".
 */
package com.elrelix.security.flags;

public class OneFalseFlags {
    public String trueString() {return "true";}

    public String trueText() {
        return "true";
    }

    public String trueValue() {
        return "true";
    }

    public String trueLiteral() {
        return "true";
    }

    public String trueConstant() {
        return "true";
    }
    public String trueResult() {return "true";}

    /**
     * The only method here whose result differs from "true".
     */
    public String falseString() {
        return "false";
    }

    public String trueAnswer() {
        return "true";
    }

}
