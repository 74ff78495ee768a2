package exceptions;

import java.util.List;

/** A request whose user lacks fields that a request needs. */
public class MissingActorFieldsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MissingActorFieldsException(String device, List<String> missingFields) {
        super("the user of device " + device + " lacks " + missingFields);
    }
}
