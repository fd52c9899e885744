/*
 * Seventeen methods each return a fixed string, with no input and no state. alwaysOn1 to
 * alwaysOn15 return "true" and alwaysOff1 and alwaysOff2 return "false".
 */
package com.elrelix.security.flags2;

/**
 *  FlagSet 3 - fixed "true"/"false" string values
 */
public class FlagSetThree {
    public String alwaysOn1(){return "true";}
    public String alwaysOn2(){return "true";}
    public String alwaysOn3(){return "true";}
    public String alwaysOn4(){return "true";}
    public String alwaysOn5(){return "true";}
    public String alwaysOn6(){return "true";}
    /**
     * The off flags are mixed in among the on flags; declaration order does not change what any
     * method returns.
     */
    public String alwaysOff1(){return "false";}
    public String alwaysOn7(){return "true";}
    public String alwaysOn8(){return "true";}
    public String alwaysOn9(){return "true";}
    public String alwaysOn10(){return "true";}
    public String alwaysOn11(){return "true";}
    public String alwaysOn12(){return "true";}
    public String alwaysOn13(){return "true";}
    public String alwaysOff2(){return "false";}
    public String alwaysOn14(){return "true";}
    public String alwaysOn15(){return "true";}
}
