/*
 * Turns assistant reply content into a list of display strings, and regroups assistant turns in a
 * chat history. segments takes its lines from the "reply" string or the "replies" array, while
 * history gathers each run of consecutive assistant messages. Both feed the group method, which
 * trims entries, drops blank ones, and attaches punctuation-only pieces, leading closing marks and
 * lone opening brackets to the neighbouring entry.
 */
package cn.ka587.xingling;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts assistant {@code reply} content into display-only Home chat entries. */
final class NativeMarketplaceReplyText {

	/** Splits a reply object into display segments. */
	static List<String> segments(JSONObject serverReceipt) {
		ArrayList<String> out = new ArrayList<>();
		if (serverReceipt == null) return out;

		// A non-empty "reply" always wins over "replies". Example: "Hi\n\n!" splits into "Hi", ""
		// and "!", and grouping returns a single entry, "Hi!".
		String publishedReply = text(serverReceipt, "reply");
		if (!publishedReply.isEmpty()) {
			// Newlines split bubbles; blank lines disappear through grouping.
			for (String line : publishedReply.split("\\r\\n|\\r|\\n")) out.add(line);
		} else {
			JSONArray replies = serverReceipt.optJSONArray("replies");
			if (replies != null) {
				for (int index = 0; index < replies.length(); index++) {
					// Null array entries are skipped; any other value is read with optString.
					if (!replies.isNull(index)) out.add(replies.optString(index, ""));
				}
			}
		}
		return group(out);
	}

	/**
	 * Regroups runs of assistant messages with the same rules as {@link #segments}; other
	 * messages pass through unchanged.
	 */
	static JSONArray history(JSONArray requestMessages) {
		// A null input gives null. Entries that are not objects are dropped. Assistant contents
		// are buffered and written out as regrouped messages just before the next non-assistant
		// message and once at the end.
		if (requestMessages == null) return null;
		JSONArray out = new JSONArray();
		java.util.ArrayList<String> assistant = new java.util.ArrayList<>();
		for (int index = 0; index < requestMessages.length(); index++) {
			JSONObject message = requestMessages.optJSONObject(index);
			if (message == null) continue;
			if ("assistant".equals(message.optString("role"))) {
				assistant.add(text(message, "content"));
				continue;
			}
			flush(out, assistant);
			out.put(message);
		}
		flush(out, assistant);
		return out;
	}

	/**
	 * Each regrouped segment becomes a new object holding only role and content, so any other
	 * fields on the original assistant messages are lost. The buffer is cleared so the next run of
	 * assistant messages starts empty.
	 */
	private static void flush(JSONArray out, java.util.ArrayList<String> assistant) {
		for (String segment : group(assistant)) {
			JSONObject clean = new JSONObject();
			try {
				clean.put("role", "assistant").put("content", segment);
			} catch (JSONException impossible) {
				throw new IllegalStateException(impossible);
			}
			out.put(clean);
		}
		assistant.clear();
	}

	/**
	 * isNull is true both for a missing key and for JSON null, so both give an empty string.
	 */
	private static String text(JSONObject source, String key) {
		return source.isNull(key) ? "" : source.optString(key, "").trim();
	}

	/**
	 * Folds punctuation-only entries and leading closing marks back into the previous entry,
	 * keeps opening brackets with the entry that follows them, and drops blank entries.
	 */
	private static List<String> group(List<String> values) {
		// Example: "Hello", "！", "（", "world" gives "Hello！" and "（world". The "！" joins the
		// previous entry, the lone "（" waits in pendingPrefix, and that prefix is put in front of
		// the next real entry.
		ArrayList<String> result = new ArrayList<>(values.size());
		StringBuilder pendingPrefix = new StringBuilder();
		for (String raw : values) {
			String segment = raw.trim();
			if (segment.isEmpty()) continue;
			int lastMessage = result.size() - 1;
			if (marksOnly(segment)) {
				if (lastMessage >= 0 && pendingPrefix.length() == 0 && !openingOnly(segment)) {
					result.set(lastMessage, result.get(lastMessage) + segment);
				} else pendingPrefix.append(segment);
				continue;
			}
			if (lastMessage >= 0 && pendingPrefix.length() == 0) {
				// Closing marks at the start of an entry move to the end of the previous one.
				// Example: after "Yes", the entry ") next" turns the previous entry into "Yes)"
				// and adds "next". This step is skipped while an opening prefix is pending.
				int closingPrefix = 0;
				while (closingPrefix < segment.length()
						&& closing(segment.codePointAt(closingPrefix))) {
					closingPrefix += Character.charCount(segment.codePointAt(closingPrefix));
				}
				if (closingPrefix > 0) {
					result.set(lastMessage, result.get(lastMessage) + segment.substring(0, closingPrefix));
					segment = segment.substring(closingPrefix).trim();
					if (segment.isEmpty()) continue;
				}
			}
			result.add(pendingPrefix.append(segment).toString());
			pendingPrefix.setLength(0);
		}
		// A leftover prefix is appended to the last entry, or becomes the only entry when nothing
		// else was kept. For example, a lone "(" gives ["("].
		if (pendingPrefix.length() > 0) {
			int last = result.size() - 1;
			if (last < 0) result.add(pendingPrefix.toString());
			else result.set(last, result.get(last) + pendingPrefix);
		}
		return result;
	}

	/**
	 * Counts closing brackets, closing quotes, and the listed Chinese and ASCII sentence marks;
	 * indexOf compares by code point.
	 */
	private static boolean closing(int cp) {
		int type = Character.getType(cp);
		return type == Character.END_PUNCTUATION
				|| type == Character.FINAL_QUOTE_PUNCTUATION
				|| "，。．！？；：、,.!?;:…".indexOf(cp) >= 0;
	}

	/**
	 * True only when every code point is a space character, an opening bracket or an opening
	 * quote.
	 */
	private static boolean openingOnly(String value) {
		for (int index = 0; index < value.length();) {
			int cp = value.codePointAt(index);
			int type = Character.getType(cp);
			if (!Character.isSpaceChar(cp)
					&& type != Character.START_PUNCTUATION
					&& type != Character.INITIAL_QUOTE_PUNCTUATION) return false;
			index += Character.charCount(cp);
		}
		return true;
	}

	/** True when the text holds only whitespace and punctuation. */
	private static boolean marksOnly(String value) {
		// Dashes and connector punctuation count as marks, but symbol characters such as "~" do
		// not, so a "~" entry stays on its own.
		for (int index = 0; index < value.length();) {
			int cp = value.codePointAt(index);
			int type = Character.getType(cp);
			if (!Character.isWhitespace(cp)
					&& !Character.isSpaceChar(cp)
					&& type != Character.CONNECTOR_PUNCTUATION
					&& type != Character.DASH_PUNCTUATION
					&& type != Character.START_PUNCTUATION
					&& type != Character.END_PUNCTUATION
					&& type != Character.INITIAL_QUOTE_PUNCTUATION
					&& type != Character.FINAL_QUOTE_PUNCTUATION
					&& type != Character.OTHER_PUNCTUATION) return false;
			index += Character.charCount(cp);
		}
		return true;
	}
}
