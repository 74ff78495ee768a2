/*
 * Writes a flat map as a JSON object of string keys and string or null values into a caller's
 * builder, escaping quotes, backslashes and control characters.
 */
package app.util;

import java.util.HashMap;
import java.util.Set;

public abstract class JsonUtils {

    public static void appendJsonObject( StringBuilder sb, HashMap values ){

        sb.append("{");

        boolean first = true;

        // Key order follows HashMap iteration, so it is not defined.
        for( String key : (Set<String>) values.keySet() ){

            if( first == false ){
                sb.append(",");
            }

            // Each value must be a String or null; any other type fails this cast.
            String value = (String) values.get(key);

            sb.append("\"");
            appendEscaped(sb, key);
            sb.append("\":");

            if( value == null ){
                sb.append("null");
            }
            else{
                sb.append("\"");
                appendEscaped(sb, value);
                sb.append("\"");
            }

            first = false;
        }

        sb.append("}");
    }

    // Escapes characters that would end or break a JSON string
    private static void appendEscaped( StringBuilder sb, String text ){

        if( text == null ){
            sb.append("null");
            return;
        }

        for( int i = 0; i < text.length(); i++ ){
            char c = text.charAt(i);

            if( c == '"' || c == '\\' ){
                sb.append('\\').append(c);
            }
            else if( c < 0x20 ){
                sb.append(String.format("\\u%04x", (int) c));
            }
            else{
                sb.append(c);
            }
        }
    }
}
