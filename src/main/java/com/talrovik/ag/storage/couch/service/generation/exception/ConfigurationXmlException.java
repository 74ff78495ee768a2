/*
 * Checked exception for configuration XML problems. Its message is the formatted ExceptionDetails,
 * which it also keeps for callers.
 */
package com.talrovik.ag.storage.couch.service.generation.exception;

import messages.ExceptionDetails;

public class ConfigurationXmlException extends Exception {

    private final ExceptionDetails exceptionDetails;

    public ConfigurationXmlException(ExceptionDetails exceptionDetails) {
        // format() is called directly, so passing null details throws a NullPointerException while
        // constructing.
        super(exceptionDetails.format());
        this.exceptionDetails = exceptionDetails;

    }

    public ExceptionDetails getExceptionDetails() {
        return exceptionDetails;
    }

    public ConfigurationXmlException(ExceptionDetails exceptionDetails, Throwable cause) {
        super(exceptionDetails.format(), cause);
        this.exceptionDetails = exceptionDetails;

    }
}
