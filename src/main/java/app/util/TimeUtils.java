/*
 * Converts milliseconds to whole seconds, truncating toward zero (1999 gives 1), and passes -1
 * through unchanged.
 */
package app.util;

public abstract class TimeUtils {

    public static int millisToSeconds( int millis ){

        if( millis == -1 ){
            return -1;
        }

        return millis / 1000;
    }
}
