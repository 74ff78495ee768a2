package callbacks;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;

/** Receives the user the server answered with. */
public interface UserListener {

    void onUserReceived(AgUserAndroid user);
}
