package callbacks;

/** Receives the result of a server task, optionally with a status text. */
public interface GinstrWidget {

    <T> void processFinish(T output);

    <T> void processFinish(T output, String status);
}
