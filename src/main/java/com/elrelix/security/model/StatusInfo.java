/*
 * Plain holder for a status code with a message and a detail text. It is created either empty and
 * filled through setters, or all at once through the three-argument constructor.
 */
package com.elrelix.security.model;

public class StatusInfo{
    private int code;
    private String message;
    private String detail;

    /**
     * Leaves the code at 0 and both strings null until they are set.
     */
    public StatusInfo() {
    }

    public StatusInfo(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
    
    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }


    public void setCode(int code) {
        this.code = code;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
