package com.mivorio.dev315366.app311103;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/** Checks on URL connections for the stream and download tasks. */
final class ConnectionFilter {

    private ConnectionFilter() {
    }

    /**
     * True when the connection's content type (without parameters), its host, the user agent it
     * sent or one of its response header names equals an entry, ignoring case.
     */
    static boolean isExcluded(URLConnection connection, List<String> entries) {
        List<String> values = new ArrayList<String>(connection.getHeaderFields().keySet());
        String type = connection.getContentType();
        values.add(type != null ? type.split(";")[0].trim() : null);
        values.add(connection.getURL().getHost());
        // The tasks set no User-Agent, so the connection sends the default one.
        values.add(System.getProperty("http.agent"));
        for (String value : values) {
            for (String entry : entries) {
                if (entry.equalsIgnoreCase(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
