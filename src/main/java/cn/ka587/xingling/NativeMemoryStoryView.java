package cn.ka587.xingling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The memory story of one persona, full screen: the bundled art behind, the optional background
 * clips, and the memory chart (the first contact as its origin, then the memories, then the
 * recent chat as stars). Tapping a memory shows it; the tool row resets the view, switches the
 * lines and the next clip.
 */
final class NativeMemoryStoryView {
    /** Page reads of the story that are optional: a signed-out answer does not prompt a login. */
    interface OptionalPageCallback extends NativeApiClient.JsonCallback {
    }

    private NativeMemoryStoryView() {
    }

    static void show(Context context, NativeApiClient api, String personaId, String personaName,
                     JSONObject story) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        NativeMemoryArt art = new NativeMemoryArt(context);
        root.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextureView texture = new TextureView(context);
        root.addView(texture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout tools = new LinearLayout(context);
        TextView clip = tool(context, "换背景");
        NativeMemoryVideo video = new NativeMemoryVideo(context, api, texture, story, (label, nextEnabled) -> {
            clip.setEnabled(nextEnabled);
            clip.setAlpha(nextEnabled ? 1f : .45f);
            if (label != null && !label.isEmpty()) clip.setContentDescription(label);
        });

        boolean[] lines = {true};
        NativeMemoryChart[] holder = new NativeMemoryChart[1];
        NativeMemoryChart chart = new NativeMemoryChart(context, new NativeMemoryChart.Listener() {
            @Override
            public void show(JSONObject item) {
                if (holder[0] != null) holder[0].select(item);
                if (!NativeMemoryLifecycle.showProtected(context, item)) showMemory(context, item);
            }

            @Override
            public void toggleTools() {
                tools.setVisibility(tools.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        holder[0] = chart;
        root.addView(chart, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        NativeMemoryGather gather = new NativeMemoryGather(context);
        root.addView(gather, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        chart.setOnTouchListener((view, event) -> {
            NativeMemoryLifecycle.onStoryFirstTouch(root, event, story);
            return false;
        });

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        int pad = NativeUi.dp(context, 12);
        top.setPadding(pad, NativeUi.dp(context, 28), pad, pad);
        TextView close = tool(context, "‹ 返回");
        top.addView(close);
        TextView title = NativeUi.text(context, personaName + " · 回忆", 17, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        tools.setGravity(Gravity.CENTER);
        tools.setPadding(pad, pad, pad, NativeUi.dp(context, 28));
        TextView reset = tool(context, "复位");
        TextView toggleLines = tool(context, "连线");
        tools.addView(reset);
        tools.addView(toggleLines);
        tools.addView(clip);
        root.addView(tools, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        NativeUi.clickable(reset, chart::reset);
        NativeUi.clickable(toggleLines, () -> {
            lines[0] = !lines[0];
            chart.showLines(lines[0]);
        });
        NativeUi.clickable(clip, video::next);

        JSONArray rows = NativeMemoryLifecycle.withFirstContact(story);
        List<JSONObject> memories = list(rows);
        int total = Math.max(memories.size(), story.optInt("memory_total", memories.size()));
        chart.setRows("memory", memories, true, total);
        JSONArray chats = story.optJSONArray("chat_messages");
        if (chats != null) chart.setRows("chat", list(chats), true, chats.length());
        if (memories.size() < total) loadMore(api, personaId, chart, memories, total);

        dialog.setContentView(root);
        NativeUi.clickable(close, dialog::dismiss);
        dialog.setOnDismissListener(ignored -> {
            chart.setRunning(false, false);
            gather.clear();
            video.close();
            art.close();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) ->
                video.setState(view.isShown(), r - l > b - t, false));
        video.setEnabled(true);
        gather.play(() -> chart.setRunning(true, true));
    }

    /** Reads the remaining memories page by page and adds them to the chart. */
    private static void loadMore(NativeApiClient api, String personaId, NativeMemoryChart chart,
                                 List<JSONObject> memories, int total) {
        String path = "/api/personas/" + Uri.encode(personaId) + "/memory-story?offset="
                + memories.size() + "&limit=" + NativeMemoryChart.MEMORY_PAGE;
        api.get(path, (OptionalPageCallback) response -> {
            JSONArray page = response.isSuccessful() ? response.data.optJSONArray("memories") : null;
            if (page == null || page.length() == 0) return;
            memories.addAll(list(page));
            chart.setRows("memory", new ArrayList<>(memories), memories.size() >= total, total);
            if (memories.size() < total) loadMore(api, personaId, chart, memories, total);
        });
    }

    private static void showMemory(Context context, JSONObject item) {
        String text = item.optString("summary", item.optString("content", "")).trim();
        String time = item.optString("created_at", "").trim();
        TextView body = NativeUi.text(context, (time.isEmpty() ? "" : time + "\n\n")
                + (text.isEmpty() ? "这条记忆没有内容" : text), 15, NativeUi.TEXT, false);
        body.setTextIsSelectable(true);
        int pad = NativeUi.dp(context, 20);
        body.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        new AlertDialog.Builder(context).setTitle("回忆").setView(scroll)
                .setPositiveButton("知道了", null).show();
    }

    private static TextView tool(Context context, String label) {
        TextView view = NativeUi.text(context, label, 14, Color.WHITE, true);
        view.setGravity(Gravity.CENTER);
        int pad = NativeUi.dp(context, 12);
        view.setPadding(pad, NativeUi.dp(context, 7), pad, NativeUi.dp(context, 7));
        view.setBackground(NativeUi.round(Color.argb(96, 0, 0, 0), NativeUi.dp(context, 16), 1,
                Color.argb(90, 255, 255, 255)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = NativeUi.dp(context, 5);
        view.setLayoutParams(params);
        return view;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) out.add(item);
        }
        return out;
    }
}
