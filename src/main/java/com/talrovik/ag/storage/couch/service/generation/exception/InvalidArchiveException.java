/*
 * Checked exception for an invalid archive. It carries ExceptionDetails and uses their formatted
 * text as the message.
 */
package com.talrovik.ag.storage.couch.service.generation.exception;

import messages.ExceptionDetails;

public class InvalidArchiveException extends Exception {
    
    private final ExceptionDetails exceptionDetails;
    
    public InvalidArchiveException(ExceptionDetails exceptionDetails) {
        // Null details are accepted and give a null message; getExceptionDetails then returns
        // null.
        super(exceptionDetails != null ? exceptionDetails.format() : null);
        this.exceptionDetails = exceptionDetails;
    }
    
    public ExceptionDetails getExceptionDetails() {
        return exceptionDetails;
    }
    
    public InvalidArchiveException(ExceptionDetails exceptionDetails, Throwable cause) {
        super(exceptionDetails != null ? exceptionDetails.format() : null, cause);
        this.exceptionDetails = exceptionDetails;
    }
}
