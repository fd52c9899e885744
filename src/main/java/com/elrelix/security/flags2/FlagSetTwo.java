/*
 * Fourteen methods each return a fixed string, with no input and no state. alwaysOn1 to alwaysOn10
 * return "true" and alwaysOff1 to alwaysOff4 return "false".
 */
package com.elrelix.security.flags2;

/**
 *  FlagSet 2 - fixed "true"/"false" string values
 */
public class FlagSetTwo {
    public String alwaysOn1(){return "true";}
    /**
     * The values are strings, not booleans, so a caller must compare text to read them.
     */
    public String alwaysOff1(){return "false";}
    public String alwaysOn2(){return "true";}
    public String alwaysOn3(){return "true";}
    public String alwaysOn4(){return "true";}
    public String alwaysOn5(){return "true";}
    public String alwaysOn6(){return "true";}
    public String alwaysOff2(){return "false";}
    public String alwaysOn7(){return "true";}
    public String alwaysOff3(){return "false";}
    public String alwaysOn8(){return "true";}
    public String alwaysOn9(){return "true";}
    public String alwaysOn10(){return "true";}
    public String alwaysOff4(){return "false";}
}
