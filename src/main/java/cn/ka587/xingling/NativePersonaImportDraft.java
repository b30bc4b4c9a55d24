/*
 * Keeps one account's persona-import draft as JSON, along with its image attachments and the
 * markers for hidden jobs, in a per-account folder under the app's no-backup directory. The folder
 * name is a SHA-256 hash of the account and owner. The draft and each image are sealed with
 * AES-GCM under one Android Keystore key and written through AtomicFile. Each file holds a version
 * byte of 1, a 12-byte nonce, then the ciphertext with its 16-byte tag. The scope and file name
 * are bound in as associated data, so a file copied under another name or folder fails to decrypt.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class NativePersonaImportDraft {
    private static final String ALIAS =
            "xingling-persona-import-draft-v1";
    private static final int MAX_DRAFT = 192 * 1024;
    /**
     * Version byte, GCM nonce and GCM tag: 1 + 12 + 16 = 29 bytes added to every plaintext.
     */
    private static final int OVERHEAD = 1 + 12 + 16;
    /**
     * Shared by all instances and only touched inside the synchronized key().
     */
    private static SecretKey cachedKey;

    final long owner;
    final String scope;
    private final File folder;

    NativePersonaImportDraft(
            Context context, String account, long owner) throws Exception {
        if (account == null || account.isEmpty() || owner <= 0)
            throw new IOException("Account not confirmed");
        this.owner = owner;
        // Hashing account and owner together gives each pair its own 64-character hex folder and
        // AAD scope.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((account + "\n" + owner)
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder(64);
        for (byte one : digest) {
            // Masking with 15 undoes sign extension: byte 0xA3 is -93, and -93 >> 4 is -6, so & 15
            // gives 10 and the digit 'a'.
            text.append(Character.forDigit((one >> 4) & 15, 16));
            text.append(Character.forDigit(one & 15, 16));
        }
        this.scope = text.toString();
        this.folder = new File(new File(context.getNoBackupFilesDir(),
                "persona-import-v1"), scope);
    }

    JSONObject load() throws Exception {
        File current = path("draft");
        try {
            return new JSONObject(new String(
                    decrypt("draft", MAX_DRAFT), StandardCharsets.UTF_8));
        } catch (FileNotFoundException unavailable) {
            // A FileNotFoundException while either the draft or its AtomicFile backup exists is
            // rethrown, so an unreadable draft is not reported as empty. An empty object is
            // returned only when neither file exists.
            if (current.exists()
                    || path("draft.bak").exists())
                throw unavailable;
            return new JSONObject();
        }
    }

    void save(JSONObject draft) throws Exception {
        encrypt("draft",
                draft.toString().getBytes(StandardCharsets.UTF_8), MAX_DRAFT);
    }

    String addImage(InputStream input) throws Exception {
        if (input == null)
            throw new NativePersonaImportClient.LocalProblem(
                    "无法读取这张图片，请重新选择");
        // A 32-character lowercase hex id, the form that imagePath and remove accept.
        String id = UUID.randomUUID().toString().replace("-", "");
        byte[] bytes = bounded(input, 2 * 1024 * 1024);
        if (bytes.length == 0)
            throw new NativePersonaImportClient.LocalProblem("所选图片为空");
        encrypt(imagePath(id), bytes, 2 * 1024 * 1024);
        return id;
    }

    long imageLength(String id) throws IOException {
        // Size is derived from the file without decrypting it: a 1000-byte image is stored as 1029
        // bytes. A missing file has length 0, which gives -29 and the exception.
        long length = path(imagePath(id)).length() - OVERHEAD;
        if (length <= 0 || length > 2 * 1024 * 1024)
            throw new IOException("missing draft attachment");
        return length;
    }

    byte[] image(String id) throws Exception {
        return decrypt(imagePath(id), 2 * 1024 * 1024);
    }

    void remove(String id) {
        // Ids that do not match are ignored rather than rejected. AtomicFile.delete also removes
        // any backup copy.
        if (id != null && id.matches("[a-f0-9]{32}"))
            new AtomicFile(path(id + ".photo")).delete();
    }

    void clear() {
        // Only the draft is deleted; images and hidden-job markers stay in the folder.
        new AtomicFile(path("draft")).delete();
    }

    boolean isJobHidden(String jobId) {
        return hiddenJobMarker(jobId).isFile();
    }

    void hideJob(String jobId) throws IOException {
        File marker = hiddenJobMarker(jobId);
        File folder = marker.getParentFile();
        // isDirectory is checked again after mkdirs fails, so a folder created at the same moment
        // elsewhere still counts as success.
        if (!folder.isDirectory() && !folder.mkdirs()
                && !folder.isDirectory())
            throw new IOException("cannot create job history directory");
        // An existing marker makes createNewFile return false, so hiding the same job twice is not
        // an error.
        if (!marker.createNewFile()
                && !marker.isFile())
            throw new IOException("cannot write job history marker");
    }

    static boolean isJobId(String jobId) {
        return jobId != null && jobId.matches("[a-f0-9]{32}");
    }

    private File hiddenJobMarker(String jobId) {
        // The id check keeps the marker name a plain hex string inside deleted-job-records.
        if (!isJobId(jobId))
            throw new IllegalArgumentException("invalid job ID");
        return new File(path("deleted-job-records"), jobId);
    }

    private static String imagePath(String id) throws IOException {
        if (id == null || !id.matches("[a-f0-9]{32}"))
            throw new IOException("invalid draft attachment");
        return id + ".photo";
    }

    private File path(String name) {
        return new File(folder, name);
    }

    private static synchronized SecretKey key() throws Exception {
        if (cachedKey != null)
            return cachedKey;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // A key already stored under the alias is reused so that earlier files can still be read.
        // A new key is generated only when none exists.
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey)
            return cachedKey = (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return cachedKey = generator.generateKey();
    }

    /**
     * Associated data that ties the ciphertext to this scope and file name.
     */
    private byte[] prefix(String file) {
        return ("xingling-persona-import-draft-v1:" + scope + ":"
                + file).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] decrypt(String file, int limit) throws Exception {
        byte[] packed;
        try (FileInputStream input = new AtomicFile(path(file)).openRead()) {
            // Reading at most limit + 29 bytes caps memory use before any decryption takes place.
            packed = bounded(input, limit + OVERHEAD);
        }
        if (packed.length < OVERHEAD || packed[0] != 1)
            throw new IOException("invalid encrypted draft");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Arrays.copyOfRange(packed, 1, 13)));
        cipher.updateAAD(prefix(file));
        return cipher.doFinal(packed, 13, packed.length - 13);
    }

    private void encrypt(String file, byte[] data, int limit)
            throws Exception {
        if (data.length > limit || (!folder.isDirectory() && !folder.mkdirs()
                && !folder.isDirectory()))
            throw new IOException("draft cannot be written");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh nonce for every write, and it is stored
        // in the file.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] nonce = cipher.getIV();
        if (nonce.length != 12)
            throw new IOException("unexpected nonce length");
        cipher.updateAAD(prefix(file));
        byte[] packed = cipher.doFinal(data);
        AtomicFile target = new AtomicFile(path(file));
        FileOutputStream output = target.startWrite();
        try {
            output.write(1);
            output.write(nonce);
            output.write(packed);
            // Syncing before finishWrite gets the bytes to disk before the new file replaces the
            // old one. On any failure, failWrite leaves the previous file in place.
            output.getFD().sync();
            target.finishWrite(output);
        } catch (Exception failure) {
            target.failWrite(output);
            throw failure;
        }
    }

    private static byte[] bounded(InputStream input, int limit)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[16 * 1024];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // The check runs before each chunk is appended, so the buffer never grows past the
            // limit. Input of exactly the limit is accepted, and one more byte throws the
            // user-facing size error.
            if (read > limit - output.size())
                throw new NativePersonaImportClient.LocalProblem(
                        "图片或草稿超过大小上限，请检查素材");
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }
}
