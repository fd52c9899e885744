/*
 * Ten methods each return a fixed string, with no input and no state. alwaysOn1 to alwaysOn8
 * return "true" and alwaysOff1 and alwaysOff2 return "false".
 */
package com.elrelix.security.flags2;

/**
 *  FlagSet 1 - fixed "true"/"false" string values
 */
public class FlagSetOne {
    public String alwaysOn1(){return "true";}
    public String alwaysOn2(){return "true";}
    public String alwaysOn3(){return "true";}
    public String alwaysOn4(){return "true";}
    public String alwaysOn5(){return "true";}
    public String alwaysOn6(){return "true";}
    public String alwaysOn7(){return "true";}
    public String alwaysOn8(){return "true";}
    public String alwaysOff1(){return "false";}
    public String alwaysOff2(){return "false";}
}
