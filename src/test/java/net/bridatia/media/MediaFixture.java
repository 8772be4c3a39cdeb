package net.bridatia.media;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

/** A key made for the tests, signed catalogues, and the media server stand-in on this machine. */
final class MediaFixture {
    static final KeyPair KEY;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEY = generator.generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private MediaFixture() {}

    static String envelope(String header, String payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KEY.getPrivate());
        signer.update((header + payload).getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        return "{\"payload\":\"" + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + b64.encodeToString(signer.sign()) + "\"}";
    }

    /** The catalogue form of a body's SHA-256: lowercase hex. */
    static String sha256(byte[] body) throws Exception {
        return ChadStore.hex(MessageDigest.getInstance("SHA-256").digest(body));
    }

    static Path put(Path www, String path, byte[] body) throws Exception {
        Path file = www.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, body);
    }

    /** Starts the stand-in on port 443 over {@code www}; returns a handle whose close stops it. */
    static AutoCloseable serve(Path www) throws Exception {
        HttpServer server = (HttpServer) Class.forName("MediaHost").getMethod("start", Path.class, Path.class, int.class)
                .invoke(null, www, Path.of("stubs/mediahost/key.p12"), 443);
        return () -> server.stop(0);
    }
}
