package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server's end of the issue upload (com.ralsatec.global.utils.FullBuryUtil), at the path
 * of the address that the code fixes; the game's config (global_full_bury_address) points the SDK here.
 * The body is the gzip of Base64("12", the 12-byte IV, the AES-GCM ciphertext), sealed with the code's
 * own plain key (BURY_POINT_AES_KEY); the server opens it and prints a line with what it got.
 */
final class TrackRoutes {
    static final String PATH = "/track/android/data";
    private static final String KEY = "YOUR_AES_KEY_16B";

    private TrackRoutes() {
    }

    static void register(StubServer server) {
        server.route(PATH, TrackRoutes::upload);
    }

    private static void upload(HttpExchange exchange) throws java.io.IOException {
        try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
            byte[] sealed = Base64.getDecoder().decode(new String(body.readAllBytes(), StandardCharsets.UTF_8).trim());
            int ivLength = sealed[0];
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(128, sealed, 1, ivLength));
            JSONObject sent = new JSONObject(new String(cipher.doFinal(sealed, 1 + ivLength, sealed.length - 1 - ivLength),
                    StandardCharsets.UTF_8));
            StubServer.log("issue upload: action=" + sent.optString("action") + " name=" + sent.optString("name")
                    + " userId=" + sent.optString("userId") + " pkgName=" + sent.optString("pkgName")
                    + " entries=" + (sent.optJSONArray("data") == null ? 0 : sent.optJSONArray("data").length()));
            StubServer.send(exchange, 200, StubServer.ok().toString());
        } catch (Exception e) {
            StubServer.log("issue upload unreadable: " + e);
            StubServer.send(exchange, 400, "{\"code\":400,\"msg\":\"unreadable upload\"}");
        }
    }
}
