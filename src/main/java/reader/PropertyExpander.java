/*
 * Replaces "${name}" references in a string with Java system property values, scanning left to
 * right and copying the literal text between references into a buffer. "${/}" becomes the platform
 * file separator, "${{...}}" is copied through unchanged, and an unclosed reference is copied as
 * it stands together with the rest of the string. expand is expandPaths without URL escaping. A
 * property that is not defined aborts the whole expansion with PropertyException.
 */
package reader;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

abstract public class PropertyExpander  {


    public static String expand(String string) throws PropertyException {
        return expandPaths(string, false);
    }

    /**
     * When forURL is true, a value is path-escaped unless it is an absolute URI placed at the very
     * start of the result, and a value that fails URI parsing is escaped as well. For example,
     * "${user.home}/x" with user.home set to "/h" finds the closing brace at index 11, appends
     * "/h" and then the tail "/x", giving "/h/x".
     */
    public static String expandPaths(String string, boolean forURL) throws PropertyException {
        if (string == null) {
            return null;
        }
        int pos = 0;
        int esc = string.indexOf("${", pos);
        // A string with no "${" is returned as the same object, without building a buffer.
        if (esc == -1) {
            return string;
        }
        StringBuffer buf = new StringBuffer(string.length());
        int len = string.length();
        while (esc < len) {
            // copy intermediate characters
            if (esc > pos) {
                buf.append(string.substring(pos, esc));
            }
            int p = esc + 2;
            String tail;
            if (p >= len || string.charAt(p) != '{') {
                // find property reference
                while (p < len && string.charAt(p) != '}') {
                    p++;
                }
                if (p == len) {
                    // unclosed expression
                    tail = string.substring(esc, p);
                    buf.append(tail);
                    break;
                }
                String name = string.substring(esc + 2, p);
                if (name.equals("/")) {
                    buf.append(File.separatorChar);
                } else {
                    String value = System.getProperty(name);
                    if (value != null) {
                        try {
                            if (forURL && (buf.length() > 0 || !new URI(value).isAbsolute())) {
                                value = UriEscaper.encodePath(value);
                            }
                        } catch (URISyntaxException e) {
                            value = UriEscaper.encodePath(value);
                        }
                        buf.append(value);
                    } else {
                        // Expansion stops at the first undefined name, so no partly built result
                        // is ever returned.
                        throw  new PropertyException("unable to expand property " + name);
                    }
                }
            } else {
                // "${{...}}" is copied unchanged
                p = string.indexOf("}}", p);
                // A "}}" that ends exactly at the end of the string takes the unclosed path, but
                // copying substring(esc) then gives the same characters as the normal path.
                if (p == -1 || p+2 == len) {
                    // unclosed expression
                    tail = string.substring(esc);
                    buf.append(tail);
                    break;
                }
                buf.append(string.substring(esc, p + 2));
                // Moving p one further here makes pos land just past the second closing brace.
                p++;
            }
            pos = p + 1;
            esc = string.indexOf("${",pos);
            if (esc == -1) {
                if (pos < len) {
                    tail = string.substring(pos,len);
                    buf.append(tail);
                }
                break;
            }
        }
        return buf.toString();
    }

    /**
     * Because it extends GeneralSecurityException, callers that catch that type also catch a
     * failed expansion.
     */
    @SuppressWarnings("serial")
    public static class PropertyException extends GeneralSecurityException {

        public PropertyException(String message) {
            super(message);
        }
    }

}
