/*
 * Turns chat message JSON into display values: plain text, image, emoji and audio URLs, audio
 * transcripts, conversation previews and a normalized source channel. A message's "content" may be
 * a string or an array of blocks, and most extractors scan the array first and then treat the
 * message object itself as a single block. URL builders prefer explicit URL fields and otherwise
 * build a path from a prefix returned by NativePayloadProtection, the URL-encoded persona id and
 * the file's base name. conversationPreview combines the text, image and audio helpers, and
 * canonicalSource drives isExternalTransport, isVoiceCallMessage and sourceLabel. Every method is
 * static and keeps no state.
 */
package cn.ka587.xingling;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMessageUtils {
    private NativeMessageUtils() {
    }

    /**
     * String content only has its voice-file placeholder stripped. Array content is joined with no
     * separator from the "text" of object blocks and the string form of any non-object entries, so
     * ["Hi ", {"type":"text","text":"there"}] gives "Hi there". Any other content, such as a
     * number, is returned trimmed, and missing content gives "".
     */
    static String messageText(JSONObject message) {
        if (message == null) return "";
        Object content = message.opt("content");
        if (content instanceof String) return stripVoiceFilePlaceholder((String) content);
        if (content instanceof JSONArray) {
            StringBuilder builder = new StringBuilder();
            JSONArray blocks = (JSONArray) content;
            for (int index = 0; index < blocks.length(); index++) {
                Object value = blocks.opt(index);
                if (value instanceof JSONObject) {
                    JSONObject block = (JSONObject) value;
                    // A block with a "text" key counts whatever its type, and a "text" block
                    // without the key adds "".
                    if ("text".equals(block.optString("type")) || block.has("text")) {
                        builder.append(block.optString("text", ""));
                    }
                } else if (value != null) {
                    builder.append(String.valueOf(value));
                }
            }
            String text = builder.toString().trim();
            // When the joined text is exactly the image placeholder and an image block exists, ""
            // is returned so callers such as conversationPreview detect the image through its URL
            // instead.
            if ("[图片]".equals(text) && hasImageBlock(blocks))
                return "";
            return stripVoiceFilePlaceholder(text);
        }
        return String.valueOf(content == null ? "" : content).trim();
    }

    /**
     * Trims the text (null becomes "") and removes bracketed file placeholders naming a .mp3 voice
     * message, matching case-insensitively, with any spacing, a half- or full-width colon and an
     * optional leading dot.
     */
    private static String stripVoiceFilePlaceholder(String text) {
        String clean = text == null ? "" : text.trim();
        clean = clean.replaceAll("(?i)\\[\\s*文件\\s*[:：]\\s*\\.?\\s*语音消息\\s*\\.mp3\\s*\\]", "");
        clean = clean.replaceAll("", "").trim();
        if (clean.matches("")) return "";
        return clean;
    }

    private static boolean hasAudioBlock(JSONArray blocks) {
        if (blocks == null) return false;
        for (int index = 0; index < blocks.length(); index++) {
            if (isAudioBlock(blocks.optJSONObject(index))) return true;
        }
        return false;
    }

    /**
     * Counts an object block as an image when its lowercased type is one of the three image types,
     * or when it carries any URL or path key whatever its type, so a file block with "path" also
     * matches.
     */
    private static boolean hasImageBlock(JSONArray blocks) {
        if (blocks == null) return false;
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.optJSONObject(index);
            if (block == null) continue;
            String type = block.optString("type", "").trim().toLowerCase();
            if ("image".equals(type) || "image_url".equals(type) || "output_image".equals(type)) return true;
            if (block.has("url") || block.has("src") || block.has("image_url") || block.has("download_url") || block.has("remote_url") || block.has("path")) return true;
        }
        return false;
    }

    /**
     * Returns the first block yielding a URL. If the array yields none, or content is not an
     * array, the message object itself is tried as a block.
     */
    static String firstImageUrl(JSONObject message, String personaId) {
        if (message == null) return "";
        Object content = message.opt("content");
        if (content instanceof JSONArray) {
            JSONArray blocks = (JSONArray) content;
            for (int index = 0; index < blocks.length(); index++) {
                String url = imageUrlFromBlock(blocks.optJSONObject(index), personaId);
                if (!url.isEmpty()) return url;
            }
        }
        return imageUrlFromBlock(message, personaId);
    }

    /**
     * Only blocks with a non-empty remote_url are considered, but they are resolved without
     * remote_url, so the result is the block's other URL or path-built URL. That makes it an
     * alternative to what firstImageUrl returns for the same block.
     */
    static String firstImageFallbackUrl(JSONObject message, String personaId) {
        if (message == null) return "";
        Object content = message.opt("content");
        if (content instanceof JSONArray) {
            JSONArray blocks = (JSONArray) content;
            for (int index = 0; index < blocks.length(); index++) {
                JSONObject block = blocks.optJSONObject(index);
                if (block != null && !block.optString("remote_url", "").trim().isEmpty()) {
                    String url = imageFallbackUrlFromBlock(block, personaId);
                    if (!url.isEmpty()) return url;
                }
            }
        }
        return imageFallbackUrlFromBlock(message, personaId);
    }

    /**
     * Untyped blocks are accepted as well as the three image types. URL priority is remote_url,
     * url, src, image_url (an object's "url" or a plain string), then download_url, each trimmed
     * by firstNonEmpty.
     */
    private static String imageUrlFromBlock(JSONObject block, String personaId) {
        if (block == null) return "";
        String type = block.optString("type", "").trim().toLowerCase();
        if (!type.isEmpty() && !"image".equals(type) && !"image_url".equals(type) && !"output_image".equals(type))
            return "";
        Object imageUrl = block.opt("image_url");
        String nestedUrl = imageUrl instanceof JSONObject
                ? ((JSONObject) imageUrl).optString("url", "")
                : imageUrl instanceof String ? (String) imageUrl : "";
        String direct = firstNonEmpty(
                block.optString("remote_url", ""),
                block.optString("url", ""),
                block.optString("src", ""),
                nestedUrl,
                block.optString("download_url", ""));
        if (!direct.isEmpty()) return direct;
        // Backslashes become slashes so Windows-style paths reduce to a base name too:
        // "C:\imgs\a.png" becomes "a.png", giving prefix + encoded persona + "/a.png".
        String path = block.optString("path", "").trim().replace('\\', '/');
        if (path.isEmpty()) return "";
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        // A base name containing ".." is rejected rather than encoded into the URL.
        if (path.isEmpty() || path.contains("..")) return "";
        // A null persona id is encoded as an empty segment, so the URL still has the "/" separator
        // before the file name.
        return new StringBuilder(NativePayloadProtection.decryptString("")).append(Uri.encode(personaId == null ? "" : personaId))
                .append("/").append(Uri.encode(path)).toString();
    }

    /**
     * Same resolution as imageUrlFromBlock except that remote_url is never read.
     */
    private static String imageFallbackUrlFromBlock(JSONObject block, String personaId) {
        if (block == null) return "";
        String type = block.optString("type", "").trim().toLowerCase();
        if (!type.isEmpty() && !"image".equals(type) && !"image_url".equals(type) && !"output_image".equals(type)) return "";
        Object imageUrl = block.opt("image_url");
        String nestedUrl = imageUrl instanceof JSONObject
                ? ((JSONObject) imageUrl).optString("url", "")
                : imageUrl instanceof String ? (String) imageUrl : "";
        String direct = firstNonEmpty(
                block.optString("url", ""),
                block.optString("src", ""),
                nestedUrl,
                block.optString("download_url", ""));
        if (!direct.isEmpty()) return direct;
        String path = block.optString("path", "").trim().replace('\\', '/');
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        if (path.isEmpty() || path.contains("..")) return "";
        return new StringBuilder(NativePayloadProtection.decryptString("")).append(Uri.encode(personaId == null ? "" : personaId))
                .append("/").append(Uri.encode(path)).toString();
    }

    /**
     * Only array content is read, and only blocks whose type is exactly "emoji" (case-sensitive).
     * Here image_url is used only when it is a string. A block that yields nothing is skipped and
     * the next emoji block is tried.
     */
    static String firstEmojiUrl(JSONObject message) {
        if (message == null) return "";
        Object content = message.opt("content");
        if (!(content instanceof JSONArray)) return "";
        JSONArray blocks = (JSONArray) content;
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.optJSONObject(index);
            if (block == null || !"emoji".equals(block.optString("type"))) continue;
            String direct = firstNonEmpty(
                    block.optString("url", ""),
                    block.optString("src", ""),
                    block.optString("image_url", ""),
                    block.optString("download_url", ""));
            if (!direct.isEmpty()) return direct;
            String path = block.optString("path", "").trim().replace('\\', '/');
            // The part after the last "/emoji/" (matched case-insensitively, 7 characters) is
            // served under "/emoji-static/": "D:\data\Emoji\cat\1.gif" becomes
            // "/emoji-static/cat/1.gif". A path ending right at "/emoji/" falls through.
            int marker = path.toLowerCase().lastIndexOf("/emoji/");
            if (marker >= 0) {
                marker += 7;
                if (marker < path.length()) return "/emoji-static/" + path.substring(marker);
            }
            if (path.toLowerCase().startsWith("emoji/")) return "/emoji-static/" + path.substring(6);
        }
        return "";
    }

    /**
     * The explicit audio_url, url or download_url wins. Otherwise a file name is required: a
     * non-empty path's base name overrides name and filename. It must end in ".mp3" and not
     * contain "..", so "voice/a.mp3" gives prefix + persona + "/voice-files/a.mp3". An audio block
     * known only by its mime type yields "".
     */
    static String firstAudioUrl(JSONObject message, String personaId) {
        JSONObject audio = firstAudioBlock(message);
        if (audio == null) return "";
        String direct = firstNonEmpty(
                audio.optString("audio_url", ""),
                audio.optString("url", ""),
                audio.optString("download_url", ""));
        if (!direct.isEmpty()) return direct;
        String path = audio.optString("path", "").trim().replace('\\', '/');
        String name = firstNonEmpty(audio.optString("name", ""), audio.optString("filename", ""));
        if (!path.isEmpty()) name = path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.contains("..") || !name.toLowerCase().endsWith(".mp3")) return "";
        return new StringBuilder(NativePayloadProtection.decryptString("")).append(Uri.encode(personaId == null ? "" : personaId))
                .append("/voice-files/").append(Uri.encode(name)).toString();
    }

    /**
     * Returns "" unless an audio block exists. The message's own "text" is the last fallback after
     * the block's transcript and fallback_text.
     */
    static String firstAudioTranscript(JSONObject message) {
        JSONObject audio = firstAudioBlock(message);
        if (audio == null) return "";
        return firstNonEmpty(
                audio.optString("transcript", ""),
                audio.optString("fallback_text", ""),
                message == null ? "" : message.optString("text", ""));
    }

    /**
     * Returns the first audio block in the array, otherwise the message itself when it qualifies,
     * else null.
     */
    private static JSONObject firstAudioBlock(JSONObject message) {
        if (message == null) return null;
        Object content = message.opt("content");
        if (content instanceof JSONArray) {
            JSONArray blocks = (JSONArray) content;
            for (int index = 0; index < blocks.length(); index++) {
                JSONObject block = blocks.optJSONObject(index);
                if (isAudioBlock(block)) return block;
            }
        }
        return isAudioBlock(message) ? message : null;
    }

    /**
     * Needs type "file" or "audio", plus either an "audio/" mime or a first non-empty name,
     * filename or path ending in ".mp3", compared lowercased, so {"type":"file","name":"x.MP3"}
     * qualifies.
     */
    private static boolean isAudioBlock(JSONObject block) {
        if (block == null) return false;
        String type = block.optString("type", "").trim().toLowerCase();
        if (!"file".equals(type) && !"audio".equals(type)) return false;
        String mime = block.optString("mime", "").trim().toLowerCase();
        String name = firstNonEmpty(block.optString("name", ""), block.optString("filename", ""), block.optString("path", "")).toLowerCase();
        return mime.startsWith("audio/") || name.endsWith(".mp3");
    }

    /**
     * Returns the trimmed form of the first non-blank value, so callers always receive trimmed
     * strings.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            String clean = value == null ? "" : value.trim();
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }

    /**
     * With no last_message, a fixed "no messages yet" text is returned. Otherwise it tries the
     * stripped "text" field, then messageText, and only when both are empty falls back to the
     * image label and then the voice label, resolved with the conversation's persona_id.
     */
    static String conversationPreview(JSONObject conversation) {
        JSONObject last = conversation == null ? null : conversation.optJSONObject("last_message");
        if (last == null) return "还没有消息";
        String text = stripVoiceFilePlaceholder(last.optString("text", ""));
        if (text.isEmpty()) text = messageText(last);
        if (text.isEmpty() && !firstImageUrl(last, conversation.optString("persona_id", "")).isEmpty())
            return "[图片]";
        if (text.isEmpty() && !firstAudioUrl(last, conversation.optString("persona_id", "")).isEmpty())
            return "[语音]";
        return text;
    }

    /**
     * Checks 19 candidate strings in a fixed order: eight top-level fields, then seven in
     * metadata, then four in reply_ctx (reply_context when reply_ctx is absent). Each is
     * lowercased with hyphens turned into underscores, and the first value that maps wins. Within
     * a value the tests run wechat/"wx", qq, voice call, then exact web/app/native, so
     * "Voice-Call" gives "voice_call". Unrecognized values such as "text" are skipped, and "" is
     * returned when none match.
     */
    static String canonicalSource(JSONObject message) {
        if (message == null) return "";
        JSONObject metadata = message.optJSONObject("metadata");
        JSONObject replyContext = message.optJSONObject("reply_ctx");
        if (replyContext == null) replyContext = message.optJSONObject("reply_context");
        String[] raw = new String[]{
                message.optString("source", ""),
                message.optString("channel", ""),
                message.optString("source_channel", ""),
                message.optString("transport", ""),
                message.optString("message_source", ""),
                message.optString("message_type", ""),
                message.optString("kind", ""),
                message.optString("type", ""),
                metadata == null ? "" : metadata.optString("source", ""),
                metadata == null ? "" : metadata.optString("channel", ""),
                metadata == null ? "" : metadata.optString("source_channel", ""),
                metadata == null ? "" : metadata.optString("message_source", ""),
                metadata == null ? "" : metadata.optString("message_type", ""),
                metadata == null ? "" : metadata.optString("kind", ""),
                metadata == null ? "" : metadata.optString("type", ""),
                replyContext == null ? "" : replyContext.optString("source", ""),
                replyContext == null ? "" : replyContext.optString("channel", ""),
                replyContext == null ? "" : replyContext.optString("message_source", ""),
                replyContext == null ? "" : replyContext.optString("message_type", "")
        };
        for (String value : raw) {
            String source = value == null ? "" : value.trim().toLowerCase().replace('-', '_');
            if (source.contains("wechat") || "wx".equals(source)) return "wechat";
            if (source.contains("qq")) return "qq_official";
            if (source.contains("voice_call") || source.contains("voicecall")
                    || source.equals("call"))
                return "voice_call";
            if ("web".equals(source) || "app".equals(source) || "native".equals(source))
                return "web";
        }
        return "";
    }

    static boolean isExternalTransport(JSONObject message) {
        String source = canonicalSource(message);
        return "wechat".equals(source) || "qq_official".equals(source);
    }

    /**
     * A true "voice_call" flag on the message, its metadata or its reply context also counts, even
     * when canonicalSource resolved to another channel first.
     */
    static boolean isVoiceCallMessage(JSONObject message) {
        if (message == null)
            return false;
        if ("voice_call".equals(canonicalSource(message)))
            return true;
        JSONObject metadata = message.optJSONObject("metadata");
        JSONObject replyContext = message.optJSONObject("reply_ctx");
        if (replyContext == null)
            replyContext = message.optJSONObject("reply_context");
        return message.optBoolean("voice_call", false)
                || (metadata != null && metadata.optBoolean("voice_call", false))
                || (replyContext != null && replyContext.optBoolean("voice_call", false));
    }

    static String sourceLabel(JSONObject message) {
        String source = canonicalSource(message);
        if ("wechat".equals(source)) return "via 微信";
        if ("qq_official".equals(source)) return "";
        return "";
    }
}
