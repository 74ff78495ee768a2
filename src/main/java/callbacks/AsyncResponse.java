package callbacks;

import android.os.Bundle;

/** Receives the result of a background task or service as a Bundle. */
public interface AsyncResponse {

    void processFinish(Bundle output);
}
