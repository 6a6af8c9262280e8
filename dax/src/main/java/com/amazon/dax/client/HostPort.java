/*
 * Parses and holds a DAX endpoint as host, port and URL scheme. Only the dax and daxs schemes are
 * accepted, and each has a default port that is used when the input gives none. parse turns bare
 * host:port text into a dax URL before handing it to java.net.URI, and url builds the reverse
 * string form from an ssl flag.
 */
package com.amazon.dax.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds hostname and port info.
 */
public final class HostPort {

	private final String mHost;
    private final int mPort;
    private final String mScheme;

    /**
     * Doubles as the list of accepted schemes: parse rejects any scheme that is not a key here and
     * takes the port from here when the URI has none.
     */
    private static final Map<String, Integer> SCHEMES_TO_DEFAULT_PORTS = new HashMap<>();

    static {
        SCHEMES_TO_DEFAULT_PORTS.put("dax", 8111);
        SCHEMES_TO_DEFAULT_PORTS.put("daxs", 9111);
    }

    public HostPort(String host, int port, String scheme) {
        mHost = host;
        mPort = port;
        mScheme = scheme;
    }

    public String host() {
        return mHost;
    }

    public int port() { return mPort; }

    public String scheme() { return mScheme; }

    @Override
    public String toString() {
        // Omits the scheme, so dax and daxs endpoints with the same host and port print alike even
        // though equals tells them apart.
        return mHost + ':' + mPort;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mHost == null) ? 0 : mHost.hashCode());
        result = prime * result + mPort + mScheme.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof HostPort))
            return false;
        HostPort other = (HostPort) obj;
        return mHost.equals(other.mHost) && mPort == other.mPort && mScheme.equals(other.mScheme);
    }

    public static HostPort parse(String hostport) throws IllegalArgumentException {
        URI hostnameURI = null;
        String uri = hostport;
        int colon = hostport.indexOf("://");

        if (colon == -1) {
            // maybe there is a port
            if (hostport.indexOf(':') == -1) {
                throw new IllegalArgumentException("Invalid hostport: " + hostport);
            }
            uri = "dax://" + hostport;
        }
        try {
            hostnameURI = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid hostport: " + hostport, e);
        }
        String scheme = hostnameURI.getScheme();
        if (!SCHEMES_TO_DEFAULT_PORTS.containsKey(scheme)) {
            throw new IllegalArgumentException("URL scheme must be one of " + SCHEMES_TO_DEFAULT_PORTS.keySet());
        }
        String host = hostnameURI.getHost();
        int port = hostnameURI.getPort();

        if (host == null) {
            throw new IllegalArgumentException("Invalid hostport: " + hostport);
        }
        if (port == -1) {
            port = SCHEMES_TO_DEFAULT_PORTS.get(scheme);
        }
        return new HostPort(host, port, scheme);
    }

    public static String url(boolean ssl, String host, int port) {
        return (ssl ? "daxs://" : "dax://") + host + ":" + port;
    }
}
