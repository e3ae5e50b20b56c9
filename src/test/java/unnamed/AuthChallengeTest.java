/*
 * Checks how AuthChallenge reads an authentication header: the scheme word, matched without regard
 * to case, decides what is parsed, and quoted parameters are read from a comma-separated list
 * whether or not a space follows each comma.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthChallengeTest {

    @Test
    public void digestChallengeGivesRealmAndNonce() {
        // Parameters it doesn't use, such as qop and stale, are skipped.
        AuthChallenge c = new AuthChallenge(
                "Digest realm=\"raop\", nonce=\"f1e2d3\",qop=AUTH, stale=TRUE");
        assertTrue(c.isDigest());
        assertEquals("raop", c.getRealm());
        assertEquals("f1e2d3", c.getNonce());
    }

    @Test
    public void basicKeepsTheRealmOnly() {
        // For Basic only the realm is kept; a nonce in the header is ignored.
        AuthChallenge c = new AuthChallenge("basic realm=\"speaker\", nonce=\"x1\"");
        assertFalse(c.isDigest());
        assertEquals("speaker", c.getRealm());
        assertNull(c.getNonce());
    }

    @Test
    public void unknownOrMalformedSchemesParseNothing() {
        AuthChallenge unknown = new AuthChallenge("Bearer realm=\"a\"");
        assertNull(unknown.getRealm());
        // A scheme with no space and no parameters after it isn't taken as Digest; a null header
        // yields no realm instead of failing.
        AuthChallenge noSpace = new AuthChallenge("Digest");
        assertFalse(noSpace.isDigest());
        assertNull(new AuthChallenge(null).getRealm());
    }
}
