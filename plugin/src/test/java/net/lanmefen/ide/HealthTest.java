/*
 * Sends requests to /health and /open to check that only a request with the lock's token, and no
 * foreign Origin or Host, is answered. A wrong or missing token gives 401, a foreign origin or
 * host 403, an unknown path 404, a body over the limit 413, and a JSON body that is not an object
 * 500.
 */
package net.lanmefen.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HealthTest extends IdeTest {
    @BeforeAll
    static void open() throws Exception {
        start();
    }

    @Test
    void healthAnswersTheTokenHolder() throws Exception {
        JsonObject health = json(call("GET", "/health", null));
        assertTrue(health.get("ok").getAsBoolean());
        assertEquals("Stand-in IDE", health.get("ideName").getAsString());
        assertEquals("1.0.2", health.get("version").getAsString());
        assertEquals(folder.toString(), health.getAsJsonArray("workspaceFolders").get(0).getAsString());
    }

    @Test
    void everyoneElseIsTurnedAway() throws Exception {
        String token = "Bearer " + lock.get("token").getAsString();
        // Passing headers to call() replaces the Authorization header, so this request carries no
        // token at all.
        assertEquals(401, call("GET", "/health", null, "Accept", "*/*").statusCode());
        assertEquals(401, call("GET", "/health", null, "Authorization", token + "0").statusCode());
        // The token is right here, so the 403 comes from the foreign Origin, and on the next line
        // from the foreign Host.
        assertEquals(403, call("GET", "/health", null, "Authorization", token, "Origin", "http://evil.example").statusCode());
        assertEquals(403, call("GET", "/health", null, "Authorization", token, "Host", "evil.example").statusCode());
        assertEquals(404, call("GET", "/nowhere", null).statusCode());
    }

    @Test
    void badBodiesAreRefused() throws Exception {
        // One byte over 12 MiB: the server has read it all when it answers, so the answer arrives whole.
        assertEquals(413, call("POST", "/open", "[" + " ".repeat(12 * 1024 * 1024 - 1) + "]").statusCode());
        // "[1]" is well-formed JSON but an array rather than an object, and it is answered with
        // 500.
        assertEquals(500, call("POST", "/open", "[1]").statusCode());
    }
}
