package com.app.errors;

/** An error code with its description (the code's name) and the details added to it. */
public class ErrorInfo {
    private final Enum code;
    private String details;

    public ErrorInfo(Enum code) {
        this.code = code;
    }

    public String getDescription() {
        return code.name();
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
