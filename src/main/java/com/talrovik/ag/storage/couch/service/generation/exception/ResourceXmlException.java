/*
 * Checked exception for resource XML problems. It keeps the ExceptionDetails and uses their
 * formatted text as the message.
 */
package com.talrovik.ag.storage.couch.service.generation.exception;

import messages.ExceptionDetails;

public class ResourceXmlException extends Exception {

    private final ExceptionDetails exceptionDetails;

    public ResourceXmlException(ExceptionDetails exceptionDetails, Throwable cause) {
        // Both constructors call format() without a null check, so details must be non-null.
        super(exceptionDetails.format(), cause);
        this.exceptionDetails = exceptionDetails;
    }

    public ResourceXmlException(ExceptionDetails exceptionDetails) {
        super(exceptionDetails.format());
        this.exceptionDetails = exceptionDetails;
    }

    public ExceptionDetails getExceptionDetails() {
        return this.exceptionDetails;
    }

}
