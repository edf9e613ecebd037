// Stand-in for the update host's publishing step: turns a web bundle folder into what
// StandInServer serves under /updates/: the full zip; optionally a delta zip from a base bundle,
// holding only the files that changed; and manifest.json, the signed envelope the app reads
// ({"payload", "signature"}: SHA256withECDSA over the payload with stubs/update-private-key.txt,
// whose public half is assets/update-public-key.txt), with sizes, SHA-256s, the files manifest,
// version and minNative.
package com.sytenia.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Publish {
    private Publish() {}

    /** Publishes bundle as version; with a base folder, also a delta from baseVersion. */
    public static JSONObject publish(File bundle, int version, int minNative, File base, int baseVersion) throws Exception {
        Map<String, byte[]> files = files(bundle);
        JSONObject manifest = archive("web-" + version + ".zip", files)
                .put("version", version).put("minNative", minNative).put("files", sums(files));
        if (base != null) {
            Map<String, byte[]> old = files(base);
            Map<String, byte[]> changed = new TreeMap<>(files);
            // A name stays only if its bytes differ from the base's or the base lacks it, because
            // old.get gives null and Arrays.equals of bytes with null is false; a file deleted
            // since the base appears nowhere in the delta.
            changed.entrySet().removeIf(file -> Arrays.equals(file.getValue(), old.get(file.getKey())));
            manifest.put("deltas", new JSONArray().put(
                    archive("web-" + baseVersion + "-" + version + ".zip", changed).put("from", baseVersion)));
        }
        sign(manifest);
        return manifest;
    }

    /** Writes a zip of entries under name; returns its url, size and sha256. */
    public static JSONObject archive(String name, Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        byte[] zipped = bytes.toByteArray();
        Files.write(new File(StandInServer.UPDATES, name).toPath(), zipped);
        return new JSONObject().put("url", "https://web-updates.example/updates/" + name)
                .put("size", zipped.length).put("sha256", sha256(zipped));
    }

    /** Writes manifest.json: payload signed with the update key. */
    public static void sign(JSONObject payload) throws Exception {
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        byte[] key = Base64.getDecoder().decode(Files.readString(Path.of("stubs/update-private-key.txt")).trim());
        // The JDK's SHA256withECDSA gives an ASN.1 DER-encoded signature, not a fixed-length pair
        // of r and s.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signer.update(data);
        JSONObject envelope = new JSONObject().put("payload", Base64.getEncoder().encodeToString(data))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        Files.writeString(new File(StandInServer.UPDATES, "manifest.json").toPath(), envelope.toString());
    }

    /** The files of a bundle folder by their relative names. */
    public static Map<String, byte[]> files(File folder) throws Exception {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                files.put(folder.toPath().relativize(path).toString().replace(File.separatorChar, '/'), Files.readAllBytes(path));
            }
        }
        return files;
    }

    /** The files manifest: each name with its SHA-256. */
    public static JSONObject sums(Map<String, byte[]> files) throws Exception {
        JSONObject sums = new JSONObject();
        for (Map.Entry<String, byte[]> file : files.entrySet()) sums.put(file.getKey(), sha256(file.getValue()));
        return sums;
    }

    public static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
