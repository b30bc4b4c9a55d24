/*
 * Validates a persona file before it is imported. inspect reads up to 256 leading bytes, picks
 * ZIP, PNG or JSON from the content (falling back to name and MIME), enforces that kind's size
 * cap, then runs the matching deep check. Every rejection leaves as a LocalProblem with a
 * user-facing message. Each checker catches its own lower-level IOException, JSONException or
 * parser errors, turns them into such messages, and rethrows LocalProblem unchanged. The PNG path
 * base64-decodes an embedded text chunk and passes it through the same checkJson used for JSON
 * files.
 */
package cn.ka587.xingling;

import cn.ka587.xingling.NativePersonaImportClient.LocalProblem;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePersonaCardCheck {
  private static final int MIB = 1024 * 1024;
  /**
   * The standard eight-byte PNG file signature, compared against the sniffed head.
   */
  private static final byte[] PNG = {
      (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
  /**
   * Must be a regular entry at the ZIP root, not inside a folder.
   */
  private static final String MANIFEST = "pawzochat.json";

  enum Kind {
    ZIP(".ppack.zip", "application/zip", "星灵角色包", 48),
    PNG(".png", "image/png", "PNG 角色卡", 10),
    JSON(".json", "application/json", "JSON 角色卡", 48);

    final String ext;
    final String mime;
    final String label;
    final int limit;

    Kind(String ext, String mime, String label, int mib) {
      this.ext = ext;
      this.mime = mime;
      this.label = label;
      // The constructor takes MiB and stores bytes, so 48 becomes 50,331,648, which still fits in
      // an int.
      limit = mib * MIB;
    }
  }

  /**
   * Content sniffing runs before name and MIME, so a PNG renamed to .json is still checked as PNG.
   * Name and MIME only admit JSON or choose a more specific error message. name must be non-null.
   */
  static Kind inspect(File file, String name, String mime) throws IOException {
    // A 10-byte file gives n = 10; larger files are sampled at 256 bytes.
    int n = (int) Math.min(file.length(), 256);
    byte[] head = new byte[n];
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      in.readFully(head);
    }
    if (n == 0) throw problem("文件是空的，请重新导出。");
    name = name.toLowerCase(Locale.ROOT);
    mime = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
    Kind kind;
    if (n >= PNG.length && Arrays.equals(PNG, Arrays.copyOf(head, PNG.length))) {
      kind = Kind.PNG;
    } else if (n >= 2 && head[0] == 'P' && head[1] == 'K') {
      kind = Kind.ZIP;
    } else if (looksLikeJson(head) || name.endsWith(".json") || mime.endsWith("/json")) {
      kind = Kind.JSON;
    } else if (name.endsWith(".zip") || name.endsWith(".ppack") || mime.equals("application/zip")) {
      throw problem("不是有效的 ZIP 文件，可能未下载完整，请重新导出或下载。");
    } else if (name.endsWith(".png") || mime.equals("image/png")) {
      throw problem("PNG 文件已损坏或格式不对，请重新导出。");
    } else {
      throw problem("不支持这种文件。请选择星灵导出的 ZIP、含角色资料的 PNG，或角色卡 JSON。聊天截图请用「前任 Skill」。");
    }
    // The cap is checked after detection so the message names the kind, e.g. an 11 MiB PNG fails
    // against its 10 MiB limit.
    if (file.length() > kind.limit) {
      throw problem(kind.label + "不能超过 " + (kind.limit / MIB) + " MiB。");
    }
    switch (kind) {
      case ZIP: checkZip(file); break;
      case PNG: checkPng(file); break;
      case JSON: checkJsonFile(file, head); break;
    }
    return kind;
  }

  /**
   * Without a BOM, a zero in the first or second byte suggests UTF-16, because JSON begins with an
   * ASCII character: '{' is 00 7B in big-endian and 7B 00 in little-endian.
   */
  private static Charset unicodeEncoding(byte[] head) {
    if (head.length >= 2) {
      int a = head[0] & 0xff;
      int b = head[1] & 0xff;
      if ((a == 0xff && b == 0xfe) || (a == 0xfe && b == 0xff)) return StandardCharsets.UTF_16;
      if (a == 0) return StandardCharsets.UTF_16BE;
      if (b == 0) return StandardCharsets.UTF_16LE;
    }
    return StandardCharsets.UTF_8;
  }

  private static boolean looksLikeJson(byte[] head) {
    String text = new String(head, unicodeEncoding(head));
    // A UTF-8 BOM decodes to U+FEFF, which trim would not remove.
    if (text.startsWith("\uFEFF")) text = text.substring(1);
    text = text.trim();
    return text.startsWith("{") || text.startsWith("[");
  }

  /**
   * With no UTF-16 signal, UTF-8 is tried first, then GBK, GB2312 and Big5. The file is reopened
   * for each attempt. Only a decoding failure moves on to the next charset; a structural error
   * from a charset that decodes is final.
   */
  private static void checkJsonFile(File file, byte[] head) throws IOException {
    Charset first = unicodeEncoding(head);
    Charset[] charsets = first == StandardCharsets.UTF_8
        ? new Charset[] {first, Charset.forName("GBK"), Charset.forName("GB2312"), Charset.forName("Big5")}
        : new Charset[] {first};
    for (Charset charset : charsets) {
      try (InputStream in = new FileInputStream(file)) {
        checkJson(in, charset, "JSON 文件");
        return;
      } catch (CharacterCodingException ignored) {
        // try the next candidate encoding
      }
    }
    throw problem("JSON 角色卡的编码无法读取，请重新导出或另存为 UTF-8。");
  }

  /**
   * Streams the document and keeps only spec, name and data.name, skipping everything else, so
   * large unrelated fields are never held in memory.
   */
  private static void checkJson(
      InputStream in, Charset charset, String label) throws IOException {
    String spec = "", topName = "", dataName = "";
    boolean hasData = false;
    try (JsonReader reader = new JsonReader(
        new InputStreamReader(in, charset.newDecoder()))) {
      if (reader.peek() != JsonToken.BEGIN_OBJECT) {
        throw problem(label + "不是角色卡：顶层必须是一个 JSON 对象。");
      }
      reader.beginObject();
      while (reader.hasNext()) {
        switch (reader.nextName()) {
          case "spec": spec = string(reader); break;
          case "name": topName = string(reader); break;
          case "data":
            // A data value that is not an object clears hasData. With duplicate keys the last one
            // wins, because dataName is reset each time.
            hasData = reader.peek() == JsonToken.BEGIN_OBJECT;
            dataName = "";
            if (!hasData) {
              reader.skipValue();
              break;
            }
            reader.beginObject();
            while (reader.hasNext()) {
              if ("name".equals(reader.nextName())) dataName = string(reader);
              else reader.skipValue();
            }
            reader.endObject();
            break;
          default: reader.skipValue();
        }
      }
      reader.endObject();
      // Rejects trailing content after the top-level object.
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw problem(label + "的 JSON 格式无效，请重新导出。");
      }
    } catch (LocalProblem | CharacterCodingException error) {
      throw error;
    } catch (IOException | IllegalStateException error) {
      throw problem(label + "的 JSON 格式无效或文件不完整，请重新导出。");
    }
    boolean ccv3 = spec.toLowerCase(Locale.ROOT).startsWith("chara_card");
    // Only plain JSON files must show spec or data; embedded PNG data uses a different label and
    // skips this.
    if (!hasData && !ccv3 && "JSON 文件".equals(label)) {
      throw problem("这个 JSON 不是角色卡：应有角色卡格式标识和角色资料（data.name）。");
    }
    // When data is an object, its name is required: {"name":"A","data":{}} fails because dataName
    // stays empty.
    String name = hasData ? dataName : topName;
    if (name.trim().isEmpty()) {
      throw problem(label + "缺少角色名，请重新导出包含角色名的卡片。");
    }
  }

  /**
   * Non-string values such as numbers or null are consumed and count as empty, which keeps the
   * reader aligned.
   */
  private static String string(JsonReader reader) throws IOException {
    if (reader.peek() != JsonToken.STRING) {
      reader.skipValue();
      return "";
    }
    return reader.nextString();
  }

  /**
   * Scans the central directory first (entry count, total declared size, path safety, uniqueness),
   * then reads only the manifest and prompt.json, each checked against its CRC.
   */
  private static void checkZip(File file) throws IOException {
    try (ZipFile zip = new ZipFile(file)) {
      if (zip.size() > 4096) throw problem("ZIP 中的文件太多（最多 4096 项）。");
      Set<String> seen = new HashSet<>();
      Enumeration<? extends ZipEntry> all = zip.entries();
      long total = 0;
      boolean state = false;
      while (all.hasMoreElements()) {
        ZipEntry entry = all.nextElement();
        long size = entry.getSize();
        // Unknown sizes (-1) are rejected. Comparing against 64 MiB minus total avoids overflowing
        // total + size.
        if (size < 0 || size > 64L * MIB - total) throw problem("ZIP 解压后不能超过 64 MiB。");
        total += size;
        String key = entry.getName();
        if (!entry.isDirectory() && key.startsWith("pawzochat_state/")) state = true;
        // Stripping one trailing slash makes "a/" and "a" collide in seen. The lower-cased key
        // makes "A.json" and "a.json" collide too.
        String path = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
        if (!safePath(path) || !seen.add(path.toLowerCase(Locale.ROOT))) {
          throw problem("ZIP 中有不安全或重复的文件路径，请用原始导出包。");
        }
      }
      ZipEntry manifestEntry = zip.getEntry(MANIFEST);
      if (manifestEntry == null || manifestEntry.isDirectory()) {
        throw problem("ZIP 根目录缺少星灵角色清单（pawzochat.json）。请选择从星灵导出的"
            + "角色包，不要再次压缩外层文件夹。");
      }
      if (state && zip.getEntry("pawzochat_state/manifest.json") == null) {
        throw problem("ZIP 内有聊天或记忆文件，但缺少对应清单，请重新导出完整角色包。");
      }
      // A leading BOM is stripped before parsing.
      JSONObject manifest = new JSONObject(
          new String(zipEntry(zip, manifestEntry), StandardCharsets.UTF_8)
              .replaceFirst("^\uFEFF", ""));
      if (!"pawzochat_persona_bundle".equals(manifest.optString("kind"))
          || manifest.optInt("version", 0) != 1) {
        throw problem("ZIP 的角色清单格式或版本不受支持，请用星灵重新导出。");
      }
      JSONObject persona = manifest.optJSONObject("persona");
      // The instanceof check rejects a numeric name that optString would turn into text.
      if (persona == null || !(persona.opt("name") instanceof String)
          || persona.optString("name").trim().isEmpty()) {
        throw problem("ZIP 的角色清单缺少角色名，请重新导出。");
      }
      // prompt.json is optional, but when present each of the three keys, if given, must be a
      // string.
      ZipEntry promptEntry = zip.getEntry("prompt.json");
      if (promptEntry != null && !promptEntry.isDirectory()) {
        JSONObject prompt = new JSONObject(
            new String(zipEntry(zip, promptEntry), StandardCharsets.UTF_8)
                .replaceFirst("^\uFEFF", ""));
        for (String key : new String[] {
            "character_prompt", "output_examples", "system_instructions"}) {
          if (prompt.has(key) && !(prompt.opt(key) instanceof String)) {
            throw problem("ZIP 内的人设提示词格式无效，请重新导出。");
          }
        }
      }
    } catch (LocalProblem error) {
      throw error;
    } catch (JSONException error) {
      throw problem("ZIP 内的角色清单或提示词格式无效，请重新导出。");
    } catch (IOException error) {
      throw problem("ZIP 无法解压校验，可能已损坏、被加密或未下载完整。");
    }
  }

  /**
   * Rejects a declared size over 1 MiB. A length or CRC mismatch becomes a ZipException, which
   * checkZip reports as a damaged archive.
   */
  private static byte[] zipEntry(ZipFile zip, ZipEntry entry) throws IOException {
    if (entry.getSize() > MIB) throw problem("ZIP 内的角色清单或提示词文件超过 1 MiB。");
    try (InputStream in = zip.getInputStream(entry)) {
      byte[] data = read(in, MIB);
      CRC32 crc = new CRC32();
      crc.update(data);
      if (entry.getSize() != data.length || entry.getCrc() != crc.getValue()) {
        throw new ZipException("CRC mismatch");
      }
      return data;
    }
  }

  /**
   * Rejects backslashes, colons, reserved characters and control characters, over 600 characters
   * or over 12 segments. Empty segments catch leading, trailing or doubled slashes. A segment
   * ending in "." rules out "." and "..": "a/../b" fails.
   */
  private static boolean safePath(String name) {
    if (name.length() > 600 || name.matches("(?s).*[\\\\:<>\"|?*\\p{Cc}].*")) return false;
    String[] parts = name.split("/", -1);
    if (parts.length > 12) return false;
    for (String part : parts) {
      if (part.isEmpty() || part.endsWith(".") || part.endsWith(" ")) return false;
    }
    return true;
  }

  /**
   * Walks chunks from byte 8. Each chunk is length, type, data and a 4-byte CRC. Only chara or
   * ccv3 text chunks are read in full and CRC-checked; the rest are skipped by seeking. If a
   * keyword repeats, the last chunk wins.
   */
  private static void checkPng(File file) throws IOException {
    byte[] ccv3 = null, chara = null;
    try (RandomAccessFile png = new RandomAccessFile(file, "r")) {
      png.seek(8);
      boolean iend = false, idat = false;
      while (png.getFilePointer() < png.length()) {
        long chunkStart = png.getFilePointer();
        int length = png.readInt();
        int type = png.readInt();
        long dataStart = png.getFilePointer();
        // Computed as a long so a large length cannot wrap; it is then checked against the file
        // length.
        long next = dataStart + length + 4L;
        // the first chunk must be a 13-byte IHDR
        if (length < 0 || next > png.length()
            || (chunkStart == 8
                && (type != 0x49484452 || length != 13))) {
          throw new IOException("Incomplete PNG");
        }
        // IDAT
        if (type == 0x49444154) idat = true;
        // IEND
        if (type == 0x49454e44) {
          // The walk stops at IEND, so any bytes after it are ignored; IEND must have no data.
          iend = length == 0;
          break;
        }
        // tEXt, zTXt, iTXt
        if (type == 0x74455874 || type == 0x7a545874 || type == 0x69545874) {
          // "chara" plus its NUL is 6 bytes and "ccv3" plus its NUL is 5; a shorter chunk gives a
          // shorter prefix that matches neither.
          byte[] prefix = new byte[Math.min(6, length)];
          png.readFully(prefix);
          boolean isV2 = Arrays.equals(prefix, new byte[] {'c', 'h', 'a', 'r', 'a', 0});
          boolean isV3 = prefix.length >= 5
              && prefix[0] == 'c' && prefix[1] == 'c' && prefix[2] == 'v' && prefix[3] == '3'
              && prefix[4] == 0;
          if (isV2 || isV3) {
            byte[] data = new byte[length];
            png.seek(dataStart);
            png.readFully(data);
            CRC32 crc = new CRC32();
            // The CRC covers the four type bytes and then the data; update(int) uses only the low
            // 8 bits.
            crc.update(type >>> 24);
            crc.update(type >>> 16);
            crc.update(type >>> 8);
            crc.update(type);
            crc.update(data);
            // After the data, the file pointer sits on the stored CRC, read as unsigned.
            if (crc.getValue() != Integer.toUnsignedLong(png.readInt())) {
              throw new IOException("PNG text CRC mismatch");
            }
            byte[] text = pngText(data, isV3 ? 5 : 6, type);
            if (isV3) ccv3 = text;
            else chara = text;
          }
        }
        png.seek(next);
      }
      if (!idat || !iend) throw new IOException("Incomplete PNG");
    } catch (LocalProblem error) {
      throw error;
    } catch (IOException error) {
      throw problem("PNG 文件已损坏或下载不完整，请重新导出。");
    }
    // ccv3 is preferred unless it is missing or empty.
    byte[] payload = ccv3 != null && ccv3.length != 0 ? ccv3 : chara;
    if (payload == null || payload.length == 0) {
      throw problem("这是一张普通 PNG 图片，未内嵌角色资料。聊天截图请从「前任 Skill」添加。");
    }
    byte[] decoded;
    try {
      decoded = Base64.decode(payload, Base64.DEFAULT);
    } catch (IllegalArgumentException error) {
      throw problem("PNG 内嵌角色资料已损坏，请重新导出角色卡。");
    }
    // Decoded bytes must be UTF-8 and follow the same name rules as a JSON file.
    checkJson(new ByteArrayInputStream(decoded), StandardCharsets.UTF_8, "PNG 内嵌角色资料");
  }

  // metaLength is the offset just past the keyword and its null separator
  private static byte[] pngText(byte[] data, int metaLength, int type) throws IOException {
    int metaEnd = data.length;
    boolean compressed = false;
    // tEXt carries plain text right after the keyword
    if (type != 0x74455874) {
      // iTXt needs a compression flag and method byte (2 bytes); zTXt needs only the method byte
      // (1).
      int minimum = type == 0x69545874 ? 2 : 1;
      if (metaEnd - metaLength < minimum) throw new IOException("Invalid PNG text");
      // zTXt is always compressed; iTXt has a compression flag first
      compressed = true;
      if (type != 0x7a545874) {
        compressed = data[metaLength] != 0;
        metaLength++;
      }
      // Only method 0 (deflate) is accepted.
      if (data[metaLength++] != 0) {
        throw new IOException("Invalid PNG text compression method");
      }
      if (type == 0x69545874) {
        // skip the language tag and the translated keyword
        for (int field = 0; field < 2; field++) {
          while (metaLength < metaEnd && data[metaLength] != 0) metaLength++;
          if (metaLength == metaEnd) throw new IOException("Invalid PNG international text");
          metaLength++;
        }
      }
    }
    // For tEXt with the 6-byte chara prefix, a 10-byte chunk returns bytes 6 through 9.
    if (!compressed) return Arrays.copyOfRange(data, metaLength, metaEnd);
    // Inflated output is capped at 1 MiB.
    try (InputStream in = new InflaterInputStream(
        new ByteArrayInputStream(data, metaLength, metaEnd - metaLength))) {
      return read(in, MIB);
    }
  }

  /**
   * Throws as soon as a chunk would push the total past limit, so exactly limit bytes are still
   * accepted.
   */
  private static byte[] read(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (true) {
      int read = in.read(buffer);
      if (read == -1) return out.toByteArray();
      if (read > limit - out.size()) throw new IOException("Card metadata exceeds limit");
      out.write(buffer, 0, read);
    }
  }

  private static LocalProblem problem(String message) {
    return new LocalProblem(message);
  }
}
