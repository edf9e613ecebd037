/*
 * Checks for a newer web bundle, downloads it and installs it into a private directory under app
 * storage, keeping install state in shared preferences. A signed manifest is fetched and its ECDSA
 * signature is checked against a public key from the assets. Then a delta or full archive is
 * downloaded, hash-checked, unpacked into a staging directory, filled in from the current bundle
 * for deltas, checked file by file and renamed to a directory named after its version. All checks
 * and downloads run on one worker thread. activate records the new version as a trial; ready
 * confirms it, while recoverUnconfirmed and rollbackIfUnready revert it when the page never
 * confirmed.
 */
package com.sytenia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateManager {
    private static final String MANIFEST_URL =
            "https://web-updates.example/updates/manifest.json";
    /**
     * Size limits in bytes: 65,536 for the manifest, 31,457,280 for one archive, and 83,886,080
     * for all unpacked or copied files of one bundle together.
     */
    private static final int MAX_MANIFEST = 64 * 1024;
    private static final long MAX_ARCHIVE = 30L * 1024 * 1024;
    private static final long MAX_EXPANDED = 80L * 1024 * 1024;
    private static final int MAX_FILES = 256;
    private static final int MAX_DELTAS = 4;

    /**
     * Called on the worker thread with a null offer when no newer usable update exists; error is
     * non-null only when the check failed, and then offer is null.
     */
    interface CheckCallback { void complete(Offer offer, Exception error); }
    interface DownloadCallback {
        void progress(String stage, long received, long total);
        void complete(File directory, Exception error);
    }

    /**
     * One downloadable archive. from is the base version a delta applies to, or -1 for the full
     * archive. The constructor throws unless size is between 1 and MAX_ARCHIVE and sha256 is
     * exactly 64 lowercase hex characters.
     */
    static final class Transfer {
        final int from;
        final long size;
        final String sha256;
        final String url;

        Transfer(JSONObject item, int from) throws Exception {
            this.from = from;
            size = item.getLong("size");
            sha256 = item.getString("sha256");
            url = item.getString("url");
            if (size <= 0 || size > MAX_ARCHIVE || !sha256.matches("[a-f0-9]{64}")) {
                throw new Exception("Invalid transfer metadata");
            }
        }
    }

    /**
     * An update parsed from the verified manifest payload. The top-level size, sha256 and url form
     * the full archive. The optional files map links each bundle file name to its SHA-256.
     */
    static final class Offer {
        final int version;
        final int minNative;
        final long size;
        final String sha256;
        final String url;
        final Transfer full;
        final List<Transfer> deltas = new ArrayList<>();
        final JSONObject files;

        Offer(JSONObject item) throws Exception {
            version = item.getInt("version");
            minNative = item.getInt("minNative");
            full = new Transfer(item, -1);
            size = full.size;
            sha256 = full.sha256;
            url = full.url;
            if (version < 1 || minNative < 1) {
                throw new Exception("Invalid update version");
            }
            // When present, files may hold at most MAX_FILES names, each must pass validateName,
            // and it must list the three entry files.
            files = item.optJSONObject("files");
            if (files != null) {
                if (files.length() > MAX_FILES) throw new Exception("Too many update files");
                Iterator<String> keys = files.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    validateName(name);
                    if (!files.getString(name).matches("[a-f0-9]{64}")) {
                        throw new Exception("Invalid file checksum");
                    }
                }
                for (String name : new String[] {"index.html", "online.js", "runtime-config.js"}) {
                    if (!files.has(name)) throw new Exception("Incomplete file manifest");
                }
            }
            JSONArray deltaCatalog = item.optJSONArray("deltas");
            if (deltaCatalog != null) {
                // Deltas need the files map, because a delta install copies every listed file the
                // archive lacks from the current bundle.
                if (files == null || deltaCatalog.length() > MAX_DELTAS) {
                    throw new Exception("Invalid delta manifest");
                }
                for (int i = 0; i < deltaCatalog.length(); i++) {
                    JSONObject delta = deltaCatalog.getJSONObject(i);
                    int from = delta.getInt("from");
                    // A delta base must lie between 1 and version - 1; for version 8, bases 1
                    // through 7 are accepted.
                    if (from < 1 || from >= version) throw new Exception("Invalid delta base");
                    deltas.add(new Transfer(delta, from));
                }
            }
        }

        /**
         * Returns the first delta built on the given version that is smaller than the full
         * archive. For example, with current 5, a 2 MB delta from 5 and a 10 MB full archive, the
         * delta is chosen; a 12 MB delta would return null, so the full archive is used.
         */
        Transfer deltaFor(int current) {
            for (Transfer delta : deltas) {
                if (delta.from == current && delta.size < size) return delta;
            }
            return null;
        }

        /**
         * Bytes that downloadBundle would transfer from the given version: the delta size when
         * deltaFor finds one, otherwise the full size.
         */
        long downloadSize(int current) {
            Transfer delta = deltaFor(current);
            return delta == null ? size : delta.size;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final File root;
    private final int bundledVersion;
    /**
     * One thread, so checks and downloads run one at a time in submission order and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Callbacks waiting for the check in flight; guarded by this object's monitor, like checking
     * and downloading.
     */
    private final List<CheckCallback> checks = new ArrayList<>();
    private boolean checking;
    private boolean downloading;
    /**
     * Volatile because ready may be called on a thread other than the one calling activate or
     * rollbackIfUnready.
     */
    private volatile boolean pageReady;

    /**
     * Reads the bundled web version from web-version.json in the assets. Any failure, including a
     * file over 4096 bytes, falls back to version 1.
     */
    UpdateManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("signed-web-updates", Context.MODE_PRIVATE);
        root = new File(context.getFilesDir(), "web-bundles");
        root.mkdirs();
        int bundled;
        try (InputStream source = context.getAssets().open("web-version.json")) {
            bundled = new JSONObject(new String(read(source, 4096), StandardCharsets.UTF_8))
                    .getInt("version");
        } catch (Exception ignored) {
            bundled = 1;
        }
        bundledVersion = bundled;
    }

    /**
     * Never reports less than the bundled version, so a stale stored value is ignored. Bundled 7
     * with stored 5 gives 7.
     */
    int version() {
        return Math.max(bundledVersion, prefs.getInt("current", bundledVersion));
    }

    /**
     * Returns root/<version> only when the version is above the bundled one and that directory
     * holds index.html. null means the bundled assets are active.
     */
    File activeDirectory() {
        int active = version();
        File candidate = new File(root, Integer.toString(active));
        return active > bundledVersion && new File(candidate, "index.html").isFile()
                ? candidate : null;
    }

    /**
     * The trial flag stays set from activate until ready or a rollback clears it, so finding it
     * set here means the activated version was never confirmed.
     */
    void recoverUnconfirmed() {
        if (prefs.getBoolean("trial", false)) rollback();
    }

    void ready() {
        pageReady = true;
        // commit writes synchronously, so the confirmation is on disk before returning.
        if (prefs.getBoolean("trial", false)) prefs.edit().putBoolean("trial", false).commit();
    }

    /**
     * Reverts only when a trial is pending and ready has not been called since activate or the
     * last rollback; returns whether it reverted.
     */
    boolean rollbackIfUnready() {
        if (!pageReady && prefs.getBoolean("trial", false)) {
            rollback();
            return true;
        }
        return false;
    }

    /**
     * Restores previous (never below bundled) and records the failed version as rejected, which
     * verifyOffer then refuses. Previous 4 and current 6 give current 4 and rejected 6. Only one
     * rejected version is kept.
     */
    private void rollback() {
        int failed = prefs.getInt("current", bundledVersion);
        int previous = prefs.getInt("previous", bundledVersion);
        prefs.edit().putInt("current", Math.max(previous, bundledVersion))
                .putBoolean("trial", false).putInt("rejected", failed).commit();
        pageReady = false;
    }

    /**
     * The directory name must parse as an integer, the directory must sit directly in root, and
     * its version must exceed the current one. It then stores the current version as previous and
     * the new one as current, marked as a trial.
     */
    synchronized void activate(File directory) throws Exception {
        int next = Integer.parseInt(directory.getName());
        if (!directory.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())
                || next <= version()) throw new Exception("Invalid activation");
        if (!prefs.edit().putInt("previous", version()).putInt("current", next)
                .putBoolean("trial", true).commit()) {
            throw new Exception("Cannot store update state");
        }
        pageReady = false;
    }

    /**
     * A call made while a check is in flight only joins the queue and gets that check's result.
     */
    synchronized void check(CheckCallback callback) {
        checks.add(callback);
        if (checking) return;
        checking = true;
        worker.execute(() -> {
            Offer result = null;
            Exception error = null;
            try {
                result = discover();
            } catch (Exception caught) {
                error = caught;
            }
            List<CheckCallback> pending;
            // Snapshotting and clearing under the lock means a callback added after this point
            // starts a new check. Callbacks run outside the lock so they can call back into this
            // object.
            synchronized (UpdateManager.this) {
                checking = false;
                pending = new ArrayList<>(checks);
                checks.clear();
            }
            for (CheckCallback item : pending) item.complete(result, error);
        });
    }

    /**
     * A second download while one runs fails at once on the caller's thread instead of queuing.
     */
    synchronized void download(Offer offer, DownloadCallback callback) {
        if (downloading) {
            callback.complete(null, new IllegalStateException("Download in progress"));
            return;
        }
        downloading = true;
        worker.execute(() -> {
            File result = null;
            Exception error = null;
            try {
                result = downloadBundle(offer, callback);
            } catch (Exception caught) {
                error = caught;
            }
            // The flag is cleared before the callback runs, so the callback may start another
            // download.
            synchronized (UpdateManager.this) {
                downloading = false;
            }
            callback.complete(result, error);
        });
    }

    /**
     * Retries once after 500 ms, only on IOException; signature and parse errors propagate on the
     * first attempt.
     */
    private Offer discover() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return readManifest();
            } catch (IOException error) {
                if (attempt >= 1 || Thread.currentThread().isInterrupted()) throw error;
                Thread.sleep(500);
            }
        }
    }

    private Offer readManifest() throws Exception {
        HttpURLConnection connection =
                connection(new URL(MANIFEST_URL), true);
        // A 404 means no manifest is published, which is reported as no update rather than an
        // error.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            connection.disconnect();
            return null;
        }
        byte[] payload;
        try (InputStream source = connection.getInputStream()) {
            payload = read(source, MAX_MANIFEST);
        } finally {
            connection.disconnect();
        }
        return verifyOffer(payload);
    }

    /**
     * The envelope holds a base64 payload and signature. The signature is checked over the decoded
     * payload bytes before they are parsed. The key asset is a base64 X.509 SubjectPublicKeyInfo
     * EC key.
     */
    Offer verifyOffer(byte[] payload) throws Exception {
        JSONObject envelope = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        byte[] signed = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
        byte[] key;
        try (InputStream source = context.getAssets().open("update-public-key.txt")) {
            key = Base64.decode(new String(read(source, 4096), StandardCharsets.UTF_8).trim(),
                    Base64.DEFAULT);
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(key)));
        verifier.update(signed);
        if (!verifier.verify(signature)) throw new Exception("Untrusted update signature");

        Offer offer = new Offer(new JSONObject(new String(signed, StandardCharsets.UTF_8)));
        // The full archive and every delta must share the update origin before any download
        // begins.
        validateOrigin(new URL(offer.url));
        for (Transfer delta : offer.deltas) validateOrigin(new URL(delta.url));
        // Versions not newer than the installed one, or equal to the last rolled-back one, yield
        // no offer.
        if (offer.version <= version() || offer.version == prefs.getInt("rejected", -1)) {
            return null;
        }
        return offer;
    }

    private File downloadBundle(Offer offer, DownloadCallback callback) throws Exception {
        // Bundles asking for a newer native shell than this one need an app update.
        if (offer.minNative > BuildConfig.VERSION_CODE) {
            throw new Exception("Native update required");
        }
        // A failed delta attempt falls back to the full archive, unless the thread was
        // interrupted, which means close was called.
        Transfer delta = offer.deltaFor(version());
        if (delta != null) {
            try {
                return prepareBundle(offer, delta, callback);
            } catch (Exception error) {
                if (Thread.currentThread().isInterrupted()) throw error;
                callback.progress("fallback", 0, offer.size);
            }
        }
        return prepareBundle(offer, offer.full, callback);
    }

    /**
     * Uses a single shared download.zip and a pending-<version> directory, and the finally block
     * deletes both, so only a finalized version directory survives. Returns null when a version at
     * or above this one became current during the work.
     */
    private File prepareBundle(Offer offer, Transfer archive, DownloadCallback callback)
            throws Exception {
        int next = offer.version;
        File download = new File(root, "download.zip");
        File staging = new File(root, "pending-" + next);
        try {
            downloadArchive(archive, download, callback);
            // Clears a staging directory left over from an interrupted run.
            if (staging.exists()) remove(staging);
            if (!staging.mkdir()) throw new Exception("Cannot stage update");
            byte[] buffer = new byte[65536];
            long expanded = 0;
            try (ZipInputStream zip =
                    new ZipInputStream(new BufferedInputStream(new FileInputStream(download)))) {
                ZipEntry entry;
                int entries = 0;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Every entry is counted, so an archive with more than MAX_FILES entries fails
                    // even before its files are checked against the manifest.
                    if (++entries > MAX_FILES) throw new Exception("Too many archive entries");
                    if (entry.isDirectory()) throw new Exception("Unexpected archive directory");
                    validateName(name);
                    if (offer.files != null && !offer.files.has(name)) {
                        throw new Exception("Unexpected update file");
                    }
                    // Canonicalising resolves symlinks and any path tricks validateName let
                    // through, so the written file must stay inside staging.
                    File output = new File(staging, name).getCanonicalFile();
                    if (!output.toPath().startsWith(staging.getCanonicalFile().toPath())) {
                        throw new Exception("Unsafe update path");
                    }
                    output.getParentFile().mkdirs();
                    try (BufferedOutputStream destination =
                            new BufferedOutputStream(new FileOutputStream(output))) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            // expanded is one running total for the whole bundle, shared with the
                            // delta copy loop below.
                            expanded += read;
                            if (expanded > MAX_EXPANDED) throw new Exception("Expanded update too large");
                            destination.write(buffer, 0, read);
                        }
                    }
                }
            }
            // For a delta, checks that the installed version still matches the base, then copies
            // each listed file the archive lacked. Files come from the active bundle directory, or
            // from assets under web/ when the bundled version is active.
            if (archive.from > 0) {
                if (version() != archive.from) throw new Exception("Delta base changed");
                File currentBundle = activeDirectory();
                Iterator<String> names = offer.files.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    File output = new File(staging, name);
                    // Files supplied by the delta archive take precedence over the current
                    // bundle's copies.
                    if (output.exists()) continue;
                    output.getParentFile().mkdirs();
                    try (InputStream source = currentBundle == null
                            ? context.getAssets().open("web/" + name)
                            : new BufferedInputStream(
                                    new FileInputStream(new File(currentBundle, name)));
                         BufferedOutputStream destination =
                            new BufferedOutputStream(new FileOutputStream(output))) {
                        int read;
                        while ((read = source.read(buffer)) != -1) {
                            expanded += read;
                            if (expanded > MAX_EXPANDED) {
                                throw new Exception("Expanded update too large");
                            }
                            destination.write(buffer, 0, read);
                        }
                    }
                }
            }
            for (String name : new String[] {"index.html", "online.js", "runtime-config.js"}) {
                if (!new File(staging, name).isFile()) throw new Exception("Incomplete update");
            }
            // Without a files map, only the three entry files above are required and no per-file
            // hashes are checked.
            if (offer.files != null) {
                Iterator<String> names = offer.files.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    File file = new File(staging, name);
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream source =
                            new BufferedInputStream(new FileInputStream(file))) {
                        int read;
                        while ((read = source.read(buffer)) != -1) digest.update(buffer, 0, read);
                    }
                    if (!hex(digest.digest()).equals(offer.files.getString(name))) {
                        throw new Exception("File checksum mismatch");
                    }
                }
            }
            // Holding the monitor keeps activate from changing the version between this comparison
            // and the rename.
            synchronized (this) {
                if (next > version()) {
                    File destination = new File(root, Integer.toString(next));
                    // A directory left from an earlier download of the same version is replaced.
                    if (destination.exists()) remove(destination);
                    if (!staging.renameTo(destination)) {
                        throw new Exception("Cannot finalize update");
                    }
                    return destination;
                }
            }
            return null;
        } finally {
            download.delete();
            if (staging.exists()) remove(staging);
        }
    }

    /**
     * Makes up to two attempts, 500 ms apart, and retries only on IOException, which covers
     * network errors and short downloads. An oversized body or a hash mismatch fails at once. An
     * interrupt while reading raises an IOException that the catch then rethrows without retrying.
     */
    private void downloadArchive(Transfer archive, File target, DownloadCallback callback)
            throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpURLConnection connection =
                        connection(new URL(archive.url), false);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                callback.progress("downloading", 0, archive.size);
                long received = 0;
                int percent = -1;
                try (InputStream source = new BufferedInputStream(connection.getInputStream());
                     BufferedOutputStream output = new BufferedOutputStream(
                        new FileOutputStream(target))) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = source.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Download cancelled");
                        }
                        received += read;
                        // Stops as soon as the body exceeds the declared size, so no more than
                        // that is written to disk.
                        if (received > archive.size) throw new Exception("Update size mismatch");
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        // Whole percent, used to limit progress calls to about 101. For example,
                        // 15,728,640 of 31,457,280 bytes gives 50.
                        int next = (int) (received * 100 / archive.size);
                        if (next != percent) {
                            percent = next;
                            callback.progress("downloading", received, archive.size);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                callback.progress("verifying", received, archive.size);
                if (received != archive.size) throw new IOException("Incomplete update download");
                if (hex(digest.digest()).equals(archive.sha256)) return;
                throw new Exception("Update checksum mismatch");
            } catch (IOException error) {
                if (attempt >= 1 || Thread.currentThread().isInterrupted()) throw error;
                Thread.sleep(500);
            }
        }
    }

    /**
     * Two lowercase hex digits per byte, most significant nibble first, matching the manifest's
     * [a-f0-9]{64} form; byte 0xA5 becomes "a5".
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) {
            int unsigned = item & 0xff;
            value.append("0123456789abcdef".charAt(unsigned >>> 4))
                    .append("0123456789abcdef".charAt(unsigned & 0xf));
        }
        return value.toString();
    }

    /**
     * Rejects empty, absolute, backslash and ".." names. It then allows only the three entry files
     * at the top level and paths under fonts/ or assets/. For example, "assets/app.js" passes and
     * "img/logo.png" is rejected.
     */
    private static void validateName(String name) throws Exception {
        if (name.isEmpty() || name.startsWith("/") || name.contains("\\")
                || name.contains("..")) {
            throw new Exception("Invalid update path");
        }
        if (!name.equals("index.html") && !name.equals("online.js")
                && !name.equals("runtime-config.js") && !name.startsWith("fonts/")
                && !name.startsWith("assets/")) {
            throw new Exception("Unexpected update file");
        }
    }

    /**
     * Requires https, the fixed update host, the default or explicit 443 port, and no user info in
     * the URL.
     */
    private void validateOrigin(URL url) throws Exception {
        if (!"https".equals(url.getProtocol()) || !"web-updates.example".equals(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null) {
            throw new Exception("Invalid update origin");
        }
    }

    /**
     * Follows at most four redirects by hand, so each Location, resolved against the current URL,
     * passes validateOrigin before it is opened. Manifest requests use shorter timeouts. Any
     * status other than 301, 302, 307 or 308 is returned to the caller unchecked.
     */
    private HttpURLConnection connection(URL url, boolean manifest)
            throws Exception {
        for (int redirects = 0; redirects < 4; redirects++) {
            validateOrigin(url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(manifest ? 8000 : 15000);
            connection.setReadTimeout(manifest ? 10000 : 30000);
            connection.setUseCaches(false);
            // Identity encoding keeps the received byte count equal to the declared archive size
            // and hash input.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_MOVED_PERM
                    && status != HttpURLConnection.HTTP_MOVED_TEMP
                    && status != 307 && status != 308) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            url = new URL(url, location);
        }
        throw new Exception("Too many redirects");
    }

    /**
     * Reads the whole stream into memory and throws once the total would pass maximum. With
     * maximum 4096, a 200-byte read after 4000 buffered bytes throws.
     */
    private static byte[] read(InputStream source, int maximum) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = source.read(buffer)) != -1) {
            if (output.size() + read > maximum) throw new Exception("Response too large");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Deletes depth first and refuses any path outside root, or root itself. An item that has
     * already vanished counts as removed.
     */
    private void remove(File item) throws Exception {
        if (!item.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())
                || item.getCanonicalFile().equals(root.getCanonicalFile())) {
            throw new Exception("Unsafe deletion");
        }
        File[] children = item.listFiles();
        if (children != null) for (File child : children) remove(child);
        if (!item.delete() && item.exists()) {
            throw new Exception("Cannot remove staged update");
        }
    }

    /**
     * Interrupts the running task; the download loop and both retry paths check the interrupt flag
     * and stop instead of retrying.
     */
    void close() {
        worker.shutdownNow();
    }
}
