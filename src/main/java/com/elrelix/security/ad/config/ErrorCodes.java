package com.elrelix.security.ad.config;

/**
 * Ad Error Code Normalizer
 */
public class ErrorCodes {

    /**
     * Normalize error code: 1001-1008 pass through, anything else becomes 1000
     * @param code
     * @return normalized error code
     */
    public static int normalizeErrorCode(int code) {
        // For example, 1005 stays 1005, while a raw SDK code such as 4 or 1009 becomes 1000.
        switch (code) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                return code;
            default:
                return 1000;
        }
    }
}
