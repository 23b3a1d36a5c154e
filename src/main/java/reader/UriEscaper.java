/*
 * Escapes the characters of a file path that a URI does not allow, keeping '/' as the separator.
 */
package reader;

import java.net.URI;
import java.net.URISyntaxException;

public final class UriEscaper {
    public static String encodePath(String path) {
        try {
            return new URI(null, null, path, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
