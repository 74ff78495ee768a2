package callbacks;

/** Receives the server's response code of a host check; a follow-up check goes to isFollowUpCheck. */
public interface HostCheckListener {

    void onHostChecked(Integer responseCode);

    void isFollowUpCheck(Integer responseCode);
}
