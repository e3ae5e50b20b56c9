/*
 * Parses an HTTP authentication challenge header such as a WWW-Authenticate value. The constructor
 * hands the header to parseHeader, which reads the scheme word before the first space and then
 * splits the rest on commas into name=value pairs. The realm is kept for both Basic and Digest,
 * while nonce, stale, opaque, qop and algorithm are kept only for Digest. Any other scheme leaves
 * every field at its default.
 */
package unnamed;

import java.util.Locale;

public class AuthChallenge {

    private static final int AUTH_BASIC = 1;
    private static final int AUTH_DIGEST = 2;
    private String realm;
    private String nonce;
    private String opaque;
    private boolean stale;
    private String algorithm;
    private String qop;
    private int scheme;

    public AuthChallenge(String authHeader) {
        if (authHeader != null) {
            parseHeader(authHeader);
        }
    }

    public boolean isDigest() {
        return scheme == AUTH_DIGEST;
    }

    private void parseHeader(String header) {
        if (header == null) {
            return;
        }
        String tokens = parseScheme(header);
        // A scheme of 0 means the first word was neither Digest nor Basic, so no parameters are
        // read and realm stays null.
        if (tokens == null || this.scheme == 0) {
            return;
        }
        parseParams(tokens);
    }

    private String parseScheme(String header) {
        if (header != null) {
            int sp = header.indexOf(' ');
            if (sp >= 0) {
                String scheme = header.substring(0, sp).trim();
                if (scheme.equalsIgnoreCase("Digest")) {
                    this.scheme = AUTH_DIGEST;
                    // Digest starts with algorithm "md5", which a later algorithm directive
                    // overwrites.
                    this.algorithm = "md5";
                }
                else if (scheme.equalsIgnoreCase("Basic")) {
                    this.scheme = AUTH_BASIC;
                }
                // For "Digest realm=\"x\", nonce=\"n\"" this returns "realm=\"x\", nonce=\"n\"". A
                // header with no space yields null.
                return header.substring(sp + 1);
            }
        }
        return null;
    }

    private void parseParams(String tokens) {
        if (tokens == null) {
            return;
        }
        int pos;
        // For "a=1, b=2" the loop parses "a=1", keeps " b=2", then finds no comma, parses " b=2"
        // and stops.
        do {
            pos = tokens.indexOf(',');
            if (pos < 0) {
                parseParam(tokens);
            }
            else {
                String sub = tokens.substring(0, pos);
                parseParam(sub);
                tokens = tokens.substring(pos + 1);
            }
        }
        while (pos >= 0);
    }

    private void parseParam(String param) {
        if (param == null) {
            return;
        }
        int pos = param.indexOf('=');
        if (pos < 0) {
            // A piece without '=' is skipped.
            return;
        }
        String name = param.substring(0, pos).trim();
        // The raw value is trimmed before unquote, so spaces around the quotes do not stop their
        // removal.
        String value = unquote(param.substring(pos + 1).trim());
        if (name.equalsIgnoreCase("realm")) {
            realm = value;
            return;
        }
        // Realm is accepted for Basic too; every other name matters only under Digest.
        if (scheme != AUTH_DIGEST) {
            return;
        }
        applyDirective(name, value);
    }

    private void applyDirective(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        if (name.equalsIgnoreCase("nonce")) {
            nonce = value;
        }
        else if (name.equalsIgnoreCase("stale")) {
            setStale(value);
        }
        else if (name.equalsIgnoreCase("opaque")) {
            opaque = value;
        }
        else if (name.equalsIgnoreCase("qop")) {
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            qop = value.toLowerCase(Locale.ROOT);
        }
        else if (name.equalsIgnoreCase("algorithm")) {
            algorithm = value.toLowerCase(Locale.ROOT);
        }
    }

    private void setStale(String value) {
        if (value == null) {
            return;
        }
        // Only "true" in any case sets stale, and nothing resets it to false.
        if (value.equalsIgnoreCase("true")) {
            stale = true;
        }
    }

    private static String unquote(String value) {
        if (value != null) {
            int len = value.length();
            // "\"abc\"" becomes abc. A two-character value, even a pair of quotes, is returned
            // unchanged.
            if (len > 2 && value.charAt(0) == '"' && value.charAt(len - 1) == '"') {
                value = value.substring(1, len - 1);
            }
        }
        return value;
    }

    public String getNonce() {
        return nonce;
    }

    public String getRealm() {
        return realm;
    }
}
