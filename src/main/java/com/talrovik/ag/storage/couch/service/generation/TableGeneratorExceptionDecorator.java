/*
 * Turns an exception from reading an archive file into an InvalidArchiveException with a localized
 * message naming the file. A concrete decorator walks the error and its causes, looks each up by
 * exact class in Handlers, and lets the handler call the matching handle overload, which a
 * subclass can override to keep that exception. Unmatched exceptions only add their message to the
 * buffer. getFormattedDetails then escapes the collected text and lets the subclass append a
 * pattern and parameters. throwOut builds the buffer lazily through toString before throwing.
 */
package com.talrovik.ag.storage.couch.service.generation;

import messages.ExceptionDetails;
import messages.LocalizedMessage;

import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.exception.ResourceXmlException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

/**
 * Transforms caught exceptions into informative exception details.
 */
public class TableGeneratorExceptionDecorator {

    /**
     * The logger.
     */
    protected static final Logger logger = LoggerFactory.getLogger(TableGeneratorExceptionDecorator.class);
    /**
     * Keys are matched by exact runtime class, so a subclass such as FileNotFoundException finds
     * no handler and only has its message appended.
     */
    private static final Map<Class<? extends Throwable>, ExceptionHandler<? extends Throwable>> Handlers;

    static {
        Handlers = new HashMap<Class<? extends Throwable>, ExceptionHandler<? extends Throwable>>();
        Handlers.put(SAXParseException.class, new SAXParseExceptionHandler());
        Handlers.put(IOException.class, new IOExceptionHandler());
        Handlers.put(ResourceXmlException.class, new ResourceXmlExceptionHandler());
        Handlers.put(ConfigurationXmlException.class, new ConfigurationXmlExceptionHandler());
    }

    /**
     * Template method for decorating exceptions
     *
     * @param <CAUGHT> the type of the caught exception
     */
    public abstract static class ExceptionDecorator<CAUGHT extends Throwable> {

        /**
         * The caught error.
         */
        protected final CAUGHT _error;
        /**
         * The file path.
         */
        protected final String _filePath;
        /**
         * The message string buffer.
         */
        protected StringBuffer _message;

        private ExceptionDecorator(CAUGHT error, String filename) {
            _error = error;
            _filePath = filename;
        }

        /**
         * The cast is unchecked; the map's keys and values are paired by type when the static
         * block fills them.
         */
        private <T extends Throwable> ExceptionHandler<T> getHandlerFor(T error) {
            Class excepType = error.getClass();
            ExceptionHandler<T> concreteHandler = (ExceptionHandler<T>) (Handlers.get(excepType));
            return concreteHandler;
        }

        /**
         * Used only for exceptions without a handler; a handled exception's message goes to the
         * debug log instead of the buffer.
         */
        private void handleException(CAUGHT error) {
            _message.append(error.getMessage()).append('\n');
        }

        /**
         * Each level of the cause chain is visited once, outermost first, so a SAXParseException
         * wrapped in a ConfigurationXmlException reaches handle(SAXParseException) after the outer
         * exception.
         */
        private void processRecursively(CAUGHT error) {
            ExceptionHandler<CAUGHT> handler = getHandlerFor(error);

            if (handler != null) {
                handler.handle(error, this);
            } else {
                handleException(error);
            }

            Throwable t = error.getCause();

            if (t != null) {
                // The cast to CAUGHT is erased at runtime, so causes of any Throwable type pass
                // through here.
                CAUGHT cause = (CAUGHT) t;
                processRecursively(cause);
            }
        }

        private final void throwOutImpl() throws InvalidArchiveException {
            throw new InvalidArchiveException(getFormattedDetails(), _error);
        }

        /**
         * @param sb the message string buffer
         * @param params the message parameters
         */
        protected void buildFormattedDetailsMessageAndParams(StringBuffer sb, List<Object> params) {
            sb.append(" The file {0} contains an error.");
            params.add(_filePath);
        }

        /**
         * @return the formatted message of the exception
         */
        protected final LocalizedMessage getFormattedDetails() {
            // Quotes are doubled and braces wrapped in quotes so the collected text stays literal
            // in a {0}-style pattern; for example "bad {x}" becomes "bad '{'x'}'".
            StringBuffer sb = new StringBuffer(_message.toString().replace("'", "''").replace("{", "'{'").replace("}", "'}'"));
            List<Object> params = new LinkedList<Object>();

            // Subclasses add to the pattern after the collected text, and the index of each
            // placeholder must match the order in which params are added.
            buildFormattedDetailsMessageAndParams(sb, params);

            return new LocalizedMessage(sb.toString(), params.toArray(new Object[params.size()])) {
                @Override
                public String format() {
                    return super.format();
                }
            };
        }

        /**
         * Handle a ConfigurationXmlException
         * @param ex the exception to handle
         */
        protected void handle(ConfigurationXmlException ex) {
            logger.debug(ex.getMessage());
        }

        /**
         * Handle a IOException
         * @param ex the exception to handle
         */
        protected void handle(IOException ex) {
            logger.debug(ex.getMessage());
        }

        /**
         * Handle a SAXParseException
         * @param ex the exception to handle
         */
        protected void handle(SAXParseException ex) {
            logger.debug(ex.getMessage());
        }

        /**
         * Handle a ResourceXmlException
         * @param ex the exception to handle
         */
        protected void handle(ResourceXmlException ex) {
            logger.debug(ex.getMessage());
        }

        /**
         * Initialize the decorator
         */
        protected abstract void initialize();

        /**
         * Convenience method for throwing out a decorated exception.
         * @throws InvalidArchiveException the decorated exception to throw out.
         */
        public final void throwOut() throws InvalidArchiveException {
            // The buffer is built at most once, so a decorator that was already printed is not
            // walked again.
            if (_message == null) {
                toString();
            }
            throwOutImpl();
        }

        @Override
        public synchronized String toString() {
            // initialize writes the heading first, then the cause chain is appended; the lock
            // keeps concurrent callers from building the buffer twice.
            if (_message == null) {
                _message = new StringBuffer(250);
                initialize();
                processRecursively(_error);
            }
            return _message.toString();
        }
    }

    /**
     * Decorates IO exceptions.
     */
    public static class IOExceptionDecorator extends ExceptionDecorator<IOException> {

        /**
         * Set only when an exception of exactly IOException class appears in the chain; it adds
         * the "because" clause.
         */
        private IOException _ioError;

        /**
         * Constructor
         * @param error origin exception error
         * @param filename name of the file that produced the error
         */
        public IOExceptionDecorator(IOException error, String filename) {
            super(error, filename);
        }

        @Override
        protected void buildFormattedDetailsMessageAndParams(StringBuffer message, List<Object> params) {
            // Doubled quotes around {0} print as literal quotes around the path; for an
            // IOException "disk full" the result reads "IO Error ! The file 'x.xml' could not be
            // read because disk full".
            message.append(" The file ''{0}'' could not be read");
            params.add(_filePath);
            if (_ioError != null) {
                String error = _ioError.getMessage();
                message.append(" because {1}");
                params.add(error);
            }
        }

        @Override
        protected void handle(IOException ex) {
            super.handle(ex);
            _ioError = ex;
        }

        @Override
        protected void initialize() {
            _message.append("IO Error !");
        }
    }

    /**
     * Decorate a configuration xml file exception.
     */
    public static class ConfigurationXmlExceptionDecorator extends ExceptionDetailsDecorator<ConfigurationXmlException> {

        private static final String uploadTypeString = "uploadTypeString";
        private static final String fileTypeString = "fileTypeString";
        private static final List<String> Keywords;

        static {
            Keywords = Arrays.asList(new String[]{uploadTypeString, fileTypeString});
        }

        private static String minLengthInvalid = "cvc-minLength-valid: ";
        private SAXParseException _saxError;

        /**
         * Constructor
         * @param error origin exception error
         * @param filename name of the file that produced the error
         */
        public ConfigurationXmlExceptionDecorator(ConfigurationXmlException error, String filename) {
            super(error, filename, error.getExceptionDetails());
        }

        /**
         * Keywords are tried in list order and the first quoted keyword found decides the message;
         * if neither occurs, the given fallback is returned as is.
         */
        private String buildKeywordMessage(String errorMessage, String saxErrorMessage) {
            String message = errorMessage;
            for (String keyword : Keywords) {
                String constraint = wrap(keyword);
                if (saxErrorMessage.contains(constraint)) {
                    if (uploadTypeString.equals(keyword)) {
                        message = "uploadType is invalid: " + getLengthError(saxErrorMessage, constraint);
                        break;
                    } else {
                        if (fileTypeString.equals(keyword)) {
                            message = "fileType is invalid: " + getLengthError(saxErrorMessage, constraint);
                            break;
                        }
                    }
                }
            }
            return message;
        }

        /**
         * For a message like "cvc-minLength-valid: Value '' with length = '0' is not facet-valid
         * with respect to minLength '1' for type 'uploadTypeString'." this keeps the text between
         * the marker and " for type", i.e. "Value '' ... minLength '1'"; without the marker the
         * whole message is returned.
         */
        private String getLengthError(String saxErrorMessage, String constraint) {
            String ret = saxErrorMessage;
            int start = saxErrorMessage.indexOf(minLengthInvalid);
            if (start > -1) {
                int end = saxErrorMessage.length();
                int endMarker = saxErrorMessage.indexOf(" for type " + constraint);
                if (endMarker > -1) {
                    end = endMarker;
                }
                ret = saxErrorMessage.substring(start + minLengthInvalid.length(), end);
            }
            return ret;
        }

        private String wrap(String keyword) {
            return "'" + keyword + "'";
        }

        @Override
        protected void buildFormattedDetailsMessageAndParams(StringBuffer message, List<Object> params) {
            // The base text naming the file is always present; the parser details are added only
            // when a SAXParseException was found in the cause chain.
            super.buildFormattedDetailsMessageAndParams(message, params);

            if (_saxError != null) {

                String saxError = _saxError.getMessage();
                String fallbackInvalidContentMessage = "Invalid content";
                String errorDetails = fallbackInvalidContentMessage;
                // extract pattern validation problems
                int begin = saxError.indexOf(fallbackInvalidContentMessage);

                // From "Invalid content was found starting with element 'x'. One of ..." the
                // details become "Invalid content was found starting with element 'x'"; with no
                // '.' after it the plain fallback text is kept.
                if (begin > -1) {
                    int end = saxError.indexOf('.', begin);
                    if (end > -1) {
                        errorDetails = saxError.substring(begin, end);
                    }
                } else {
                    // try to extract other kinds of error details from generic SAXParse error
                    errorDetails = buildKeywordMessage(errorDetails, saxError);
                }

                // The line number comes from the SAX locator and fills {1}, with the extracted
                // details filling {2}.
                int line = _saxError.getLineNumber();

                message.append(" The parser failed at line {1} because {2}.");
                params.add(line);
                params.add(errorDetails);
            }
        }

        @Override
        protected void handle(SAXParseException ex) {
            // Keeps the last SAXParseException visited in the cause chain for the formatted
            // message.
            super.handle(ex);
            _saxError = ex;
        }

        @Override
        protected void initialize() {
            _message.append("Configuration XML Error !");
        }
    }

    private abstract static class ExceptionDetailsDecorator<CAUGHT extends Throwable> extends ExceptionDecorator<CAUGHT> {

        private final ExceptionDetails _exceptionDetails;

        /**
         * The details are taken from the caught exception by each subclass constructor and kept
         * next to the base state.
         */
        public ExceptionDetailsDecorator(CAUGHT error, String filePath, ExceptionDetails exceptionDetails) {
            super(error, filePath);
            _exceptionDetails = exceptionDetails;
        }
    }

    /**
     * Decorate resource xml exceptions.
     */
    public static class ResourceXmlExceptionDecorator extends ExceptionDetailsDecorator<ResourceXmlException> {

        /**
         * Constructor
         * @param error origin exception error
         * @param filename name of the file that produced the error
         */
        public ResourceXmlExceptionDecorator(ResourceXmlException error, String filename) {
            super(error, filename, error.getExceptionDetails());
        }

        @Override
        protected void handle(ResourceXmlException ex) {
            super.handle(ex);
        }

        @Override
        protected void initialize() {
            _message.append("Resource XML Error !");
        }
    }

    /**
     * A handler only forwards to a decorator, so that Java picks the handle overload by the
     * exception's static type.
     */
    private interface ExceptionHandler<CAUGHT extends Throwable> {
        public void handle(CAUGHT error,
                ExceptionDecorator<CAUGHT> decor);
    }

    private final static class SAXParseExceptionHandler implements ExceptionHandler<SAXParseException> {

        @Override
        public void handle(SAXParseException error,
                ExceptionDecorator<SAXParseException> decor) {
            // The handle overload that runs is the decorator's, so an override in the concrete
            // decorator can keep the exception.
            decor.handle(error);
        }
    }

    private final static class ResourceXmlExceptionHandler implements ExceptionHandler<ResourceXmlException> {

        @Override
        public void handle(ResourceXmlException error,
                ExceptionDecorator<ResourceXmlException> decor) {
            decor.handle(error);
        }
    }

    private final static class IOExceptionHandler implements ExceptionHandler<IOException> {

        @Override
        public void handle(IOException error,
                ExceptionDecorator<IOException> decor) {
            decor.handle(error);
        }
    }

    private final static class ConfigurationXmlExceptionHandler implements ExceptionHandler<ConfigurationXmlException> {

        @Override
        public void handle(ConfigurationXmlException error,
                ExceptionDecorator<ConfigurationXmlException> decor) {
            decor.handle(error);
        }
    }
}
