package com.mm.neopanicguard.neopg.api;

/**
 * Root URLs of the api/*_ REST clients. By default the code's own URL. The JVM system properties
 * neopg.gateway.url, neopg.google.url and neopg.guide.url (the how-it-works page) (e.g. "http://127.0.0.1:8080") replace its scheme and
 * host, keeping the path, so the app talks to a stand-in server such as stubs/.../StubServer.
 */
public final class ApiRootUrl {
    public static final String GATEWAY = "neopg.gateway.url";
    public static final String GOOGLE = "neopg.google.url";
    public static final String GUIDE = "neopg.guide.url";

    private ApiRootUrl() {
    }

    public static String of(String property, String ownUrl) {
        String host = System.getProperty(property);
        return host == null || host.length() == 0 ? ownUrl : ownUrl.replaceFirst("^[a-z]+://[^/]+", host);
    }
}
