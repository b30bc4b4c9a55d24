/*
 * Builds an Android page that either lists the signed-in account's computers or follows one task,
 * using JSON endpoints under PATH. Page.load fetches the data, stores the CSRF token and the mode
 * flags, then render or renderTask rebuilds the cards. A Runnable reruns load every five seconds
 * while the page is in the foreground. Each write goes through post or a dedicated save method,
 * which sets busy, attaches the token and later calls refreshAfterWrite. Shared flags (busy,
 * loading, confirming, activePanel, timeline) keep reads, writes, dialogs and panels from
 * overlapping, and Timeline polls one task's stage history with a cursor.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native computer-bridge tasks, persona links, confirmations, and progress timeline. */
public final class NativeComputerBridge {
  /**
   * Feedback text chosen by load when the response sets personal_only and neither import-only mode
   * nor persona tasks apply.
   */
  private static final String PERSONAL_ONLY_NOTE =
      "可在手机继续个人 DeepSeek 文字对话，电脑主动共享后可接收回复截图。";
  /**
   * Feedback text chosen by load whenever mcp_import_only is set; that check comes first, so this
   * note wins over every other mode note.
   */
  private static final String IMPORT_ONLY_NOTE = "此电脑连接仅用于导入 MCP 配置，不执行电脑任务。";

  /**
   * Base path of every request made here; device, task, persona-link and timeline endpoints are
   * appended to it.
   */
  private static final String PATH = "/api/account/computers";
  /**
   * Default mode note, shown when none of the import-only, persona or personal-only modes apply.
   */
  private static final String SAFETY_NOTE = "每个任务都需你确认；敏感操作另行审批。";

  /**
   * Accepts exactly 32 lowercase hexadecimal characters, so dashed UUID text, uppercase hex or
   * null are rejected. The same check also guards device ids before they are placed into URL
   * paths.
   */
  static boolean validTaskId(String taskId) {
    return taskId != null && taskId.matches("[0-9a-f]{32}");
  }

  /**
   * States in which a task can still change. Anything else, including an empty or unknown state,
   * counts as final: the single-task poll stops and the list hides the task.
   */
  static boolean activeState(String state) {
    return "waiting_confirmation".equals(state)
        || "queued".equals(state)
        || "running".equals(state);
  }

  /**
   * Maps a server task state to its label; any value not listed falls back to a generic unknown
   * label instead of failing.
   */
  static String taskStateLabel(String state) {
    return switch (state) {
      case "waiting_confirmation" -> "等待你确认";
      case "queued" -> "等待电脑领取";
      case "running" -> "正在执行";
      case "succeeded" -> "已完成";
      case "failed" -> "执行失败";
      case "cancelled" -> "已取消";
      case "expired" -> "已过期/连接中断";
      default -> "状态未知";
    };
  }

  /** Opens the computer list page. */
  public static void show(Activity activity, NativeApiClient api) {
    // The Page constructor wires the views, runs the first load and schedules polling itself, so
    // no reference needs to be kept here.
    new Page(activity, api, null);
  }

  /** Opens the page for a single task. */
  static void showTask(Activity activity, NativeApiClient api, String taskId) {
    // Malformed ids and closing or destroyed activities are ignored, so no page is built for a
    // window that is going away.
    if (validTaskId(taskId) && !activity.isFinishing() && !activity.isDestroyed()) {
      new Page(activity, api, taskId);
    }
  }

  /**
   * State of one open page. A null targetId means list mode, with a guide and a persona section. A
   * task id means single-task mode, where only that task's card is shown.
   */
  static final class Page {
    final Activity activity;
    final NativeApiClient api;
    final String targetId;
    /**
     * Main-looper handler; both poll and Timeline reschedule themselves through it, and dismissal
     * removes their pending callbacks here.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final NativePhonePages.Glass.Surface surface;
    final NativeComputerBridgeGuide guide;
    final LinearLayout devices;
    final LinearLayout personaSection;
    final LinearLayout tasks;
    final TextView feedback;
    final TextView personaFeedback;
    /**
     * CSRF token from the last successful load. While it is empty no write is sent, and every
     * failed or tokenless load resets it to empty.
     */
    String csrf = "";
    /**
     * True while a read is in flight; it blocks concurrent loads and makes refreshAfterWrite defer
     * instead of starting another read.
     */
    boolean loading;
    boolean closed;
    /**
     * True while a write is in flight; it blocks further writes, loads, panels, persona actions
     * and the timeline until the response arrives.
     */
    boolean busy;
    /**
     * True while a dialog opened through showDialog, or the timeline, is open; poll skips its load
     * while it is set.
     */
    boolean confirming;
    /**
     * Set after a 503, 404 or authentication failure, so the periodic poll stops reloading until a
     * manual refresh succeeds.
     */
    boolean unavailable;
    boolean mcpImportOnly;
    boolean personalOnly;
    boolean personaEnabled;
    boolean chatOpen;
    boolean loadingPersonas;
    /**
     * Marks that a write finished while a read was in flight; that read's success path then
     * discards its data and loads again.
     */
    boolean reloadAfterWrite;
    /**
     * Single-task mode only: true once the task has a final state. The poll then stops
     * rescheduling itself.
     */
    boolean targetFinal;
    /**
     * Set when a load was requested or finished while a panel was open; the panel's dismissal
     * clears it and reloads.
     */
    boolean reloadAfterPanel;
    NativeComputerBridgePanels.Panel activePanel;
    String targetDeviceName = "";
    /**
     * Signature of what is on screen. In list mode it is the normalized list JSON; for one task it
     * is the task JSON plus the device name. An equal signature skips rebuilding views.
     */
    String rendered = "";
    /**
     * Non-null while the progress dialog for a task is open; load is skipped for that whole time.
     */
    Timeline timeline;
    /**
     * Device array from the latest successful list load; it is used to resolve device names and
     * persona device candidates. Single-task mode never fills it.
     */
    JSONArray currentDevices = new JSONArray();

    /**
     * Dialog currently tracked by showDialog; page dismissal closes it, and its own dismissal
     * clears it only if it is still the tracked one.
     */
    AlertDialog activeDialog;
    /**
     * Runs every five seconds. It skips the load while a dialog is up, while the service is
     * unavailable or while the page is not in the foreground, but it keeps rescheduling until the
     * page closes or the target task is final.
     */
    final Runnable poll =
        new Runnable() {
          @Override
          public void run() {
            if (!closed && !targetFinal) {
              if (!confirming && !unavailable && foreground()) {
                load();
              }
              handler.postDelayed(this, 5_000L);
            }
          }
        };

    /**
     * Builds the layout for the chosen mode, registers refresh and teardown, then loads at once
     * and schedules the first poll.
     */
    Page(Activity activity, NativeApiClient api, String targetId) {
      this.activity = activity;
      this.api = api;
      this.targetId = targetId;
      surface =
          new NativePhonePages.Glass.Surface(
              activity, targetId == null ? "我的电脑" : "会话电脑任务", "刷新");
      devices = NativePhonePages.Glass.column(surface.c);
      // Only list mode gets a guide. Its feedback area replaces the plain feedback TextView, which
      // stays null, and setFeedback picks between the two.
      guide = targetId == null ? new NativeComputerBridgeGuide(activity, surface, api, this::load) : null;
      feedback = guide == null ? NativePhonePages.Glass.text(surface.c, "正在连接…", 13, NativePhonePages.Glass.muted()) : null;
      if (guide == null) {
        surface.body.addView(feedback);
      }
      personaFeedback =
          NativePhonePages.Glass.text(surface.c, "", 13, NativePhonePages.Glass.muted());
      // The persona section exists only in list mode and stays hidden until a load reports that
      // persona tasks are enabled.
      if (targetId == null) {
        surface.body.addView(devices);
        personaSection = NativePhonePages.Glass.column(surface.c);
        surface.body.addView(personaSection);
        personaSection.setVisibility(View.GONE);
        LinearLayout personaActions = new LinearLayout(surface.c);
        personaActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        personaSection.addView(
            personaActions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A single wrap-content button aligned to the end opens the persona picker through
        // loadPersonas.
        compactAction(
            personaActions,
            new NativeComputerBridgePanels.Palette(),
            "人设首选电脑",
            view -> loadPersonas(),
            false);
        personaFeedback.setVisibility(View.GONE);
        personaSection.addView(personaFeedback);
      } else {
        personaSection = null;
      }
      tasks = NativePhonePages.Glass.column(surface.c);
      surface.body.addView(tasks);
      surface.right.setOnClickListener(view -> load());
      // Dismissing the page marks it closed, stops polling and closes every child window, so
      // callbacks that arrive late see closed and return.
      surface.dialog.setOnDismissListener(
          view -> {
            closed = true;
            handler.removeCallbacks(poll);
            if (guide != null) {
              guide.dispose();
            }
            if (timeline != null) {
              timeline.dialog.dismiss();
            }
            if (activeDialog != null) {
              activeDialog.dismiss();
            }
            if (activePanel != null) {
              activePanel.closeNow();
              activePanel = null;
            }
          });
      // The first load runs now; the poll starts only after five seconds so it does not overlap
      // this request.
      load();
      handler.postDelayed(poll, 5_000L);
    }

    /**
     * Polling counts as foreground only when the page dialog is showing, its root view is visible
     * and has window focus, and the activity is neither finishing nor destroyed.
     */
    boolean foreground() {
      return surface.dialog.isShowing()
          && surface.root.getWindowVisibility() == View.VISIBLE
          && surface.root.hasWindowFocus()
          && !activity.isFinishing()
          && !activity.isDestroyed();
    }

    /**
     * Fresh request body; callers add their fields, and post adds the CSRF token before sending.
     */
    JSONObject json() {
      return new JSONObject();
    }

    /**
     * Persona features need the server flag and are always off in import-only mode, whatever
     * persona_enabled says.
     */
    boolean personaTasksEnabled() {
      return personaEnabled && !mcpImportOnly;
    }

    /**
     * Routes messages to the guide in list mode and to the plain feedback text in single-task
     * mode, since only one of the two exists.
     */
    void setFeedback(String message) {
      if (guide != null) {
        guide.setFeedback(message);
      } else {
        feedback.setText(message);
      }
    }

    /** A device in "selected" mode admits only the listed personas; otherwise all are admitted. */
    boolean permitsPersona(JSONObject device, String personaId) {
      JSONObject access = device.optJSONObject("persona_access");
      if (access == null || !"selected".equals(access.optString("mode"))) {
        return true;
      }
      // In selected mode, a missing persona_ids array admits no persona at all.
      JSONArray ids = access.optJSONArray("persona_ids");
      if (ids != null) {
        for (int index = 0; index < ids.length(); index++) {
          if (personaId.equals(ids.optString(index))) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Selected mode with three ids gives a label with the count 3. Selected mode with an empty or
     * absent list gives the not-open label, matching permitsPersona, which then admits no one.
     */
    String scopeLabel(JSONObject device) {
      JSONObject access = device.optJSONObject("persona_access");
      if (access == null || !"selected".equals(access.optString("mode"))) {
        return "所有人设";
      }
      JSONArray ids = access.optJSONArray("persona_ids");
      int count = ids == null ? 0 : ids.length();
      return count > 0 ? "仅 " + count + " 个人设" : "不开放给人设";
    }

    /** Opens an anchored panel only when no write is in flight and no other panel is active. */
    NativeComputerBridgePanels.Panel openPanel(View anchor, String title, String detail) {
      // Every check here keeps a panel from opening during a write, a dialog, or after teardown.
      if (closed || busy || confirming || activePanel != null || activity.isFinishing() || activity.isDestroyed()) {
        return null;
      }
      // Panels lead to writes, which need a token, so the panel is refused and the user is asked
      // to refresh.
      if (csrf.isEmpty()) {
        setFeedback("请先刷新以建立安全会话");
        return null;
      }
      NativeComputerBridgePanels.Panel panel =
          new NativeComputerBridgePanels.Panel(activity, anchor, title, detail);
      // Claimed before display, so a second tap cannot open another panel at the same time.
      activePanel = panel;
      panel.setOnDismissListener(
          dialog -> {
            // A listener left from an earlier panel must not clear the slot that a newer panel now
            // holds.
            if (activePanel != panel) {
              return;
            }
            activePanel = null;
            if (reloadAfterPanel) {
              reloadAfterPanel = false;
              load();
            }
          });
      return panel;
    }

    /**
     * Opens the scope panel only for valid device ids with persona tasks on. The panel loads the
     * personas, loads their avatars through NativeChatAvatarCache, and saves through
     * saveDeviceScope.
     */
    void manageDeviceScope(JSONObject device, View anchor) {
      if (!personaTasksEnabled() || !validTaskId(device.optString("id"))) {
        return;
      }
      NativeComputerBridgePanels.Panel panel =
          openPanel(anchor, "人设授权", device.optString("name"));
      if (panel == null) {
        return;
      }
      NativeComputerBridgePanels.PersonaAccess access =
          new NativeComputerBridgePanels.PersonaAccess(
              panel,
              device.optJSONObject("persona_access"),
              result ->
                  api.get(
                      PATH + "/persona-links",
                      response -> {
                        if (response.isSuccessful()) {
                          // The persona array is passed to the panel as-is; failures pass null
                          // together with a message for the panel to show.
                          result.complete(response.data.optJSONArray("personas"), null);
                        } else {
                          result.complete(null, response.message("无法读取人设，请重试。"));
                        }
                      }),
              (personaId, callback) ->
                  NativeChatAvatarCache.load(
                      api, "/api/personas/" + Uri.encode(personaId) + "/avatar", callback),
              (allowAll, ids, result) ->
                  saveDeviceScope(device, allowAll, ids, result));
      panel.display(true);
      access.load();
    }

    boolean saveDeviceScope(
        JSONObject device,
        boolean allowAll,
        JSONArray personaIds,
        NativeComputerBridgePanels.SaveResult result) {
      // Returns false when nothing was sent, so the panel knows the save did not start; a panel
      // must be open and no other write running.
      if (closed || busy || activePanel == null || csrf.isEmpty() || !personaTasksEnabled()) {
        return false;
      }
      try {
        JSONObject body =
            json()
                .put("mode", allowAll ? "all" : "selected")
                .put("persona_ids", personaIds)
                .put("revision", device.optInt("revision"))
                .put("_csrf", csrf);
        busy = true;
        api.post(PATH + "/devices/" + device.optString("id") + "/persona-access", body, response -> {
          busy = false;
          if (closed) {
            return;
          }
          boolean saved = response.isSuccessful();
          // Success, conflict and a 404 all mean the shown list may be out of date, so each
          // triggers a refresh; other errors leave the screen as it is.
          boolean conflict = response.status == 409;
          if (saved || conflict || response.status == 404) {
            refreshAfterWrite();
          }
          if (saved) {
            setFeedback("人设使用范围已保存");
          }
          result.complete(
              saved,
              conflict,
              response.message("未能保存人设授权，请重试。"));
        });
        return true;
      } catch (JSONException error) {
        return false;
      }
    }

    /**
     * The positive button listener is attached only after showing, which replaces the default
     * dismiss-on-click. An empty name therefore keeps the dialog open with an error.
     */
    void rename(JSONObject device) {
      EditText input = new EditText(surface.c);
      input.setSingleLine(true);
      input.setText(device.optString("name"));
      input.selectAll();
      // Names are capped at 120 characters as the user types, before being sent.
      input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(120)});
      AlertDialog dialog =
          NativePhonePages.confirm(surface.c)
              .setTitle("修改电脑备注")
              .setView(input)
              .setNegativeButton("取消", null)
              .setPositiveButton("保存", null)
              .create();
      showDialog(dialog);
      // showDialog returns without showing when the page is closed or the activity is finishing;
      // then there is no button to wire.
      if (!dialog.isShowing()) {
        return;
      }
      dialog
          .getButton(AlertDialog.BUTTON_POSITIVE)
          .setOnClickListener(
              view -> {
                String name = input.getText().toString().trim();
                if (name.isEmpty()) {
                  input.setError("请输入设备名称");
                  return;
                }
                try {
                  post(
                      "/devices/" + device.optString("id") + "/rename",
                      json().put("name", name).put("revision", device.optInt("revision")),
                      response -> {
                        // The dialog is dismissed only on success; post reports failures as
                        // feedback and leaves the dialog open.
                        dialog.dismiss();
                        setFeedback("电脑备注已保存");
                      });
                } catch (JSONException ignored) {
                  input.setError("请输入有效的设备名称");
                }
              });
    }

    /**
     * Hides the persona feedback line when the message is empty, so clearing it also removes its
     * space.
     */
    void personaMessage(String message) {
      personaFeedback.setText(message);
      personaFeedback.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Loads the personas and their links, then lets the user pick one. */
    void loadPersonas() {
      // loadingPersonas stops a second tap from starting a parallel read of the same list.
      if (closed || busy || confirming || loadingPersonas || !personaTasksEnabled()) {
        return;
      }
      if (csrf.isEmpty()) {
        personaMessage("暂时不能连接，请刷新电脑列表后重试。");
        return;
      }
      loadingPersonas = true;
      personaMessage("正在读取人设…");
      api.get(
          PATH + "/persona-links",
          response -> {
            // Cleared before any other check, so the next attempt is admitted whatever the outcome
            // of this one.
            loadingPersonas = false;
            if (closed || activity.isFinishing()) {
              return;
            }
            if (!response.isSuccessful()) {
              personaMessage(response.message("无法读取当前账号的人设，请重试。"));
              return;
            }
            personaMessage("");
            choosePersona(response.data);
          });
    }

    /**
     * Linear search by id over the last device list; it returns null for ids not in that list,
     * such as devices that were removed.
     */
    JSONObject device(String deviceId) {
      for (int index = 0; index < currentDevices.length(); index++) {
        JSONObject candidate = currentDevices.optJSONObject(index);
        if (candidate != null && deviceId.equals(candidate.optString("id"))) {
          return candidate;
        }
      }
      return null;
    }

    /**
     * Single-task mode never fills currentDevices, so the name comes from the task response
     * instead; an empty name and an unknown device share the unbound-computer label.
     */
    String deviceName(String deviceId) {
      if (targetId != null) {
        return targetDeviceName.isEmpty() ? "已解绑的电脑" : targetDeviceName;
      }
      JSONObject device = device(deviceId);
      return device == null ? "已解绑的电脑" : device.optString("name");
    }

    /**
     * A device whose enabled field is not exactly 1 is shown as paused whatever its presence says.
     * Otherwise online and offline get their own labels and anything else is unknown. directLabel,
     * updatePresence and the badge compare against these labels.
     */
    String presence(JSONObject device) {
      if (device.optInt("enabled") != 1) {
        return "已暂停";
      }
      return switch (device.optString("presence")) {
        case "online" -> "在线";
        case "offline" -> "断线";
        default -> "未知";
      };
    }

    /**
     * Builds a picker whose labels and ids line up by index: listed personas first in server
     * order, then linked ids that are no longer listed. Example: personas A and B with links B→d1
     * and C→d2 give ids [A, B, C]. A is labelled as unset, B shows the name of d1, and C is marked
     * unavailable with the name of d2.
     */
    void choosePersona(JSONObject response) {
      JSONArray personas = response.optJSONArray("personas");
      JSONArray links = response.optJSONArray("links");
      LinkedHashMap<String, String> names = new LinkedHashMap<>();
      // Links whose persona is no longer listed stay selectable so they can be replaced or cleared.
      LinkedHashMap<String, String> allLinks = new LinkedHashMap<>();
      if (personas != null) {
        for (int index = 0; index < personas.length(); index++) {
          JSONObject persona = personas.optJSONObject(index);
          if (persona == null || persona.optString("id").isEmpty()) {
            continue;
          }
          // Duplicate persona ids keep their first position in the map but take the last name.
          names.put(persona.optString("id"), persona.optString("name"));
        }
      }
      if (links != null) {
        for (int index = 0; index < links.length(); index++) {
          JSONObject link = links.optJSONObject(index);
          if (link != null) {
            // When a persona has several links, the last one read decides its device, because a
            // later put overwrites an earlier one.
            allLinks.put(link.optString("persona_id"), link.optString("device_id"));
          }
        }
      }
      ArrayList<String> ids = new ArrayList<>(names.keySet());
      ArrayList<String> labels = new ArrayList<>();
      for (String linkedPersonaId : allLinks.keySet()) {
        if (!names.containsKey(linkedPersonaId)) {
          ids.add(linkedPersonaId);
        }
      }
      // Empty only when there are no usable personas and no links at all.
      if (ids.isEmpty()) {
        personaMessage("当前账号没有可选人设，请先创建人设。");
        return;
      }
      for (String personaId : ids) {
        String linkedDeviceId = allLinks.get(personaId);
        String label = names.containsKey(personaId) ? names.get(personaId) : "不可用人设 · " + personaId;
        labels.add(linkedDeviceId == null ? label + " · 未指定首选" : label + " · "
            + deviceName(linkedDeviceId));
      }
      showDialog(
          NativePhonePages.confirm(surface.c)
              .setTitle("选择要连接的 AI 人设")
              .setItems(
                  labels.toArray(new String[0]),
                  (dialog, which) -> {
                    // which indexes the same position in ids, so the persona's name and current
                    // link are looked up again by id.
                    String personaId = ids.get(which);
                    choosePersonaDevice(
                        personaId,
                        names.containsKey(personaId) ? names.get(personaId) : "不可用人设",
                        allLinks.get(personaId),
                        names.containsKey(personaId));
                  })
              .setNegativeButton("取消", null)
              .create());
    }

    /**
     * Offers every device except the current one that permits the persona, but only while the
     * persona is still listed. An existing link also gets a removal entry, stored as a null id at
     * the same index as its label.
     */
    void choosePersonaDevice(
        String personaId, String personaName, String current, boolean current_available) {
      ArrayList<String> deviceIds = new ArrayList<>();
      ArrayList<String> labels = new ArrayList<>();
      if (current_available) {
        for (int index = 0; index < currentDevices.length(); index++) {
          JSONObject candidate = currentDevices.optJSONObject(index);
          if (candidate == null) {
            continue;
          }
          String candidateId = candidate.optString("id");
          // Devices whose scope excludes the persona are left out, so a link to them cannot be
          // chosen here.
          if (!candidateId.isEmpty() && !candidateId.equals(current) && permitsPersona(candidate, personaId)) {
            deviceIds.add(candidateId);
            labels.add(candidate.optString("name") + " · " + presence(candidate));
          }
        }
      }
      if (current != null) {
        // A null device id stands for removing the link.
        deviceIds.add(null);
        labels.add("解除人设连接");
      }
      // Nothing to offer happens for an unlisted persona with no link, or when no other device
      // permits the persona and no link exists.
      if (labels.isEmpty()) {
        personaMessage("暂无可用设备，请先在电脑授权或检查人设使用范围。");
        return;
      }
      showDialog(
          NativePhonePages.confirm(surface.c)
              .setTitle(
                  personaName
                      + " · "
                      + (current == null ? "未指定首选" : deviceName(current)))
              .setItems(
                  labels.toArray(new String[0]),
                  (dialog, which) -> {
                    String selectedDeviceId = deviceIds.get(which);
                    // Three cases: a null selection removes the link, no current link connects,
                    // and otherwise the link is replaced.
                    String title =
                        selectedDeviceId == null
                            ? "解除人设连接？"
                            : current == null ? "连接此人设？" : "更换人设连接？";
                    String description =
                        selectedDeviceId == null
                            ? "解除「" + personaName + "」与「" + deviceName(current) + "」的连接。"
                            : "让「" + personaName + "」连接「"
                                + deviceName(selectedDeviceId)
                                + "」。人设可查状态和提出任务，不能替你确认。";
                    // When a link already exists, the message warns that queued tasks on the old
                    // device are cancelled and running ones are asked to stop.
                    confirm(
                        title,
                        current != null
                            ? description + " 原电脑上的待执行任务会取消；执行中的任务会收到停止请求。"
                            : description,
                        () -> savePersona(personaId, current, selectedDeviceId));
                  })
              .setNegativeButton("取消", null)
              .create());
    }

    /**
     * expected_device_id carries the link the user saw, so the server can detect a change made in
     * between. JSON null encodes both no link and link removal.
     */
    void savePersona(String personaId, String current, String selected) {
      if (csrf.isEmpty() || closed || busy) {
        personaMessage("请刷新后再操作。");
        return;
      }
      try {
        JSONObject body =
            json()
                .put("persona_id", personaId)
                .put("device_id", selected == null ? JSONObject.NULL : selected)
                .put("expected_device_id", current == null ? JSONObject.NULL : current)
                .put("_csrf", csrf);
        busy = true;
        personaMessage("正在保存…");
        api.post(PATH + "/persona-links", body, response -> {
          busy = false;
          if (closed) {
            return;
          }
          // On failure the persona line tells the user to reopen and check, because the link state
          // is uncertain.
          if (!response.isSuccessful()) {
            personaMessage(
                response.message("保存未完成，请重新打开人设连接核对。"));
            return;
          }
          personaMessage(
              selected == null
                  ? "已解除连接。运行中的任务以电脑停止回执为准。"
                  : "人设已连接。可在该人设私聊问“我的电脑在线吗？”");
          refreshAfterWrite();
        });
      } catch (JSONException error) {
        personaMessage("人设连接参数无效，请重新选择。");
      }
    }

    /**
     * Sets confirming and tracks the dialog before showing it. The dismiss listener resets state
     * only if this dialog is still the tracked one, so a later dialog keeps confirming set.
     */
    void showDialog(AlertDialog dialog) {
      if (closed || activity.isFinishing()) {
        return;
      }
      confirming = true;
      dialog.setOnDismissListener(
          ignored -> {
            if (activeDialog == dialog) {
              activeDialog = null;
              confirming = false;
            }
          });
      activeDialog = dialog;
      dialog.show();
    }

    /**
     * A write that lands during a read only sets a flag, and that read reloads once it returns;
     * otherwise a load starts at once.
     */
    void refreshAfterWrite() {
      if (loading) {
        reloadAfterWrite = true;
      } else {
        load();
      }
    }

    /**
     * Shared write path. It refuses without a token or while another write runs, adds _csrf to the
     * caller's body, marks busy, and on success runs done before refreshing. Failures show the
     * message as feedback and as a toast; only a 409 triggers a refresh.
     */
    void post(String path, JSONObject body, NativeApiClient.JsonCallback done) {
      if (closed || busy || csrf.isEmpty()) {
        setFeedback("请先刷新以建立安全会话");
        return;
      }
      try {
        // Mutates the caller's body; if the put fails nothing is sent and busy is not set.
        body.put("_csrf", csrf);
      } catch (Exception ignored) {
        return;
      }
      busy = true;
      api.post(
          PATH + path,
          body,
          response -> {
            busy = false;
            if (closed) {
              return;
            }
            if (!response.isSuccessful()) {
              String message =
                  response.message("操作未完成，请先刷新核对，不要重复提交");
              setFeedback(message);
              Toast.makeText(surface.c, message, Toast.LENGTH_SHORT).show();
              if (response.status == 409) {
                refreshAfterWrite();
              }
              return;
            }
            done.onResult(response);
            refreshAfterWrite();
          });
    }

    /**
     * Fetches the device list or the single target task and decides what to rebuild.
     */
    void load() {
      // Skipped while a write is in flight (its callback refreshes), while another read runs, or
      // while the timeline is open (its dismissal reloads).
      if (closed || busy || loading || timeline != null) {
        return;
      }
      // While a panel is open the reload is deferred until it is dismissed.
      if (activePanel != null) {
        reloadAfterPanel = true;
        return;
      }
      loading = true;
      api.get(
          targetId == null ? PATH : PATH + "/tasks/" + targetId,
          response -> {
            loading = false;
            if (closed) {
              return;
            }
            // A panel may have opened while this refresh was in flight; its dismissal reloads.
            if (activePanel != null) {
              reloadAfterPanel = true;
              reloadAfterWrite = false;
              return;
            }
            // A failed read clears the token and all rendered content, so no action can work on
            // stale data. A 503, 404 or authentication failure also pauses polling.
            if (!response.isSuccessful()) {
              csrf = "";
              unavailable = response.status == 503 || response.status == 404
                  || response.authenticationRequired;
              if (guide != null) {
                guide.setPresence("unknown", "暂时无法核对电脑状态", "");
              }
              if (personaSection != null) {
                personaSection.setVisibility(View.GONE);
              }
              devices.removeAllViews();
              tasks.removeAllViews();
              currentDevices = new JSONArray();
              rendered = "";
              setFeedback(
                  response.message("电脑连接服务暂不可用，请稍后刷新")
                      + "\n请用右上角刷新重试。");
              return;
            }
            // The mode note is shown again after the token was regained or the service recovered,
            // and whenever a mode flag changes; otherwise the current feedback is kept.
            boolean csrfChanged = csrf.isEmpty() || unavailable;
            unavailable = false;
            csrf = response.data.optString("csrf_token");
            // A success without a token is treated like a failure: views and devices are cleared
            // and writes stay blocked.
            if (csrf.isEmpty()) {
              if (guide != null) {
                guide.setPresence("unknown", "电脑状态未知", "");
              }
              if (personaSection != null) {
                personaSection.setVisibility(View.GONE);
              }
              devices.removeAllViews();
              tasks.removeAllViews();
              currentDevices = new JSONArray();
              rendered = "";
              setFeedback("安全会话不可用，请重新登录");
              return;
            }
            // Mode flags apply only in list mode. persona_enabled defaults to true unless
            // import-only or personal-only was reported.
            boolean nextMcpImportOnly = targetId == null && response.data.optBoolean("mcp_import_only");
            boolean nextPersonalOnly = targetId == null && response.data.optBoolean("personal_only");
            boolean nextPersonaEnabled = targetId == null
                && response.data.optBoolean("persona_enabled", !nextMcpImportOnly && !nextPersonalOnly);
            if (csrfChanged || nextMcpImportOnly != mcpImportOnly
                || nextPersonalOnly != personalOnly || nextPersonaEnabled != personaEnabled) {
              setFeedback(nextMcpImportOnly ? IMPORT_ONLY_NOTE : nextPersonaEnabled
                  ? "同账号人设默认可使用电脑；在私聊中可查询设备和发起任务。每个任务都需你确认；敏感操作另行审批。"
                  : nextPersonalOnly ? PERSONAL_ONLY_NOTE : SAFETY_NOTE);
            }
            mcpImportOnly = nextMcpImportOnly;
            personalOnly = nextPersonalOnly;
            personaEnabled = nextPersonaEnabled;
            if (personaSection != null) {
              personaSection.setVisibility(personaTasksEnabled() ? View.VISIBLE : View.GONE);
            }
            // A write finished while this read was in flight, so the data may predate it; load
            // again before rendering.
            if (reloadAfterWrite) {
              reloadAfterWrite = false;
              load();
              return;
            }
            // The timeline may have opened while this read was in flight.
            if (timeline != null) {
              return;
            }
            if (targetId == null) {
              // A missing devices array is treated as a read error rather than as an empty list.
              currentDevices = response.data.optJSONArray("devices");
              if (currentDevices == null) {
                currentDevices = new JSONArray();
                devices.removeAllViews();
                tasks.removeAllViews();
                rendered = "";
                if (personaSection != null) {
                  personaSection.setVisibility(View.GONE);
                }
                guide.setPresence("unknown", "暂时无法核对电脑状态", "");
                setFeedback("电脑列表读取失败，请刷新重试。");
                return;
              }
              updatePresence();
              render(response.data);
              return;
            }
            JSONObject task = response.data.optJSONObject("task");
            // The response must describe the requested task; on a mismatch the current card is
            // left untouched.
            if (task == null || !targetId.equals(task.optString("id"))) {
              setFeedback("无法核对这条任务");
              return;
            }
            targetDeviceName = response.data.optString("device_name");
            // Holds the previous finality. If the task was final but is active again, poll had
            // stopped rescheduling, so any pending copy is removed and one fresh poll is
            // scheduled.
            boolean becameActive = targetFinal;
            targetFinal = !activeState(task.optString("state"));
            if (becameActive && !targetFinal) {
              handler.removeCallbacks(poll);
              handler.postDelayed(poll, 5_000L);
            }
            // Adding the device name means a rename also refreshes the card.
            String signature = task.toString() + targetDeviceName;
            if (!signature.equals(rendered)) {
              rendered = signature;
              tasks.removeAllViews();
              NativePhonePages.Glass.section(tasks, "本会话的电脑任务", "结果以电脑回执为准");
              renderTask(task);
            }
          });
    }

    /**
     * Returns an empty string in import-only mode, for devices not online, and for the unsupported
     * status. Known statuses give fixed labels. For any other status, personal_chat exactly true
     * means available; an empty status with personal_chat null or absent means unknown; everything
     * else is pending.
     */
    String directLabel(JSONObject device) {
      if (mcpImportOnly || !"在线".equals(presence(device))) {
        return "";
      }
      String status = device.optString("personal_status");
      return switch (status) {
        case "unsupported" -> "";
        case "disabled" -> "个人聊天已关闭";
        case "workspace" -> "Harness 工作区未就绪";
        case "model" -> "个人模型暂不可用";
        case "unknown" -> "直连状态未知";
        default ->
            Boolean.TRUE.equals(device.opt("personal_chat"))
                ? "直连可用"
                : status.isEmpty() && device.isNull("personal_chat")
                    ? "直连状态未知"
                    : "直连状态待确认";
      };
    }

    /** Collapses per-device truth into the narrow overview shown by the guide. */
    void updatePresence() {
      // Counts devices by presence label. Example: one online and two offline devices give status
      // online with a count of 1. One direct-capable device shows its own label; two or more show
      // how many have personal_chat true over how many are capable, for example 1 / 3.
      int online = 0;
      int unknown = 0;
      int offline = 0;
      int paused = 0;
      int directCapable = 0;
      int personalDirectCapable = 0;
      String directTarget = "";
      for (int index = 0; index < currentDevices.length(); index++) {
        JSONObject device = currentDevices.optJSONObject(index);
        if (device == null) {
          continue;
        }
        // An online device counts as direct-capable only when directLabel returns text, so the
        // unsupported status and import-only mode never count.
        switch (presence(device)) {
          case "在线" -> {
            online++;
            String label = directLabel(device);
            if (!label.isEmpty()) {
              directCapable++;
              if (Boolean.TRUE.equals(device.opt("personal_chat"))) {
                personalDirectCapable++;
              }
              directTarget = label;
            }
          }
          case "断线" -> offline++;
          case "未知" -> unknown++;
          case "已暂停" -> paused++;
          default -> unknown++;
        }
      }
      // A list with only paused devices, or with none, reports unknown status; the label then
      // tells paused apart from not connected.
      String status =
          online > 0 ? "online" : unknown > 0 ? "unknown" : offline > 0 ? "offline" : "unknown";
      String label =
          online > 0
              ? online + " 台电脑在线"
              : unknown > 0
                  ? unknown + " 台电脑状态未知"
                  : offline > 0
                      ? offline + " 台电脑断线"
                      : paused > 0 ? paused + " 台电脑已暂停" : "尚未连接电脑";
      String directLabel =
          directCapable == 0
              ? ""
              : directCapable == 1
                  ? directTarget
                  : personalDirectCapable + " / " + directCapable + " 台直连可用";
      // Reached only in list mode, where guide is not null.
      guide.setPresence(status, label, directLabel);
    }

    /** Presence label with a colored dot. */
    TextView presenceBadge(String presence) {
      // One color for online, another for offline, and a third for paused or unknown.
      int color =
          "在线".equals(presence)
              ? 0xFF22C55E
              : "断线".equals(presence) ? 0xFFEF5967 : 0xFFD59B39;
      TextView view = NativePhonePages.Glass.text(surface.c, presence, 12, NativePhonePages.Glass.ink());
      view.setGravity(Gravity.CENTER_VERTICAL);
      GradientDrawable dot = new GradientDrawable();
      dot.setShape(GradientDrawable.OVAL);
      dot.setColor(color);
      int size = NativePhonePages.dp(surface.c, 8);
      // Bounds are needed because setCompoundDrawablesRelative draws with the drawable's current
      // bounds, and this shape has no intrinsic size.
      dot.setBounds(0, 0, size, size);
      view.setCompoundDrawablesRelative(dot, null, null, null);
      view.setCompoundDrawablePadding(NativePhonePages.dp(surface.c, 6));
      view.setPaddingRelative(
          0,
          NativePhonePages.dp(surface.c, 3),
          0,
          NativePhonePages.dp(surface.c, 3));
      return view;
    }

    /**
     * Opens the management panel for a valid device, offering task creation, rename, pause or
     * resume, and removal behind a confirmation.
     */
    void manageDevice(JSONObject device, View anchor) {
      String deviceId = device.optString("id");
      if (!validTaskId(deviceId)) {
        return;
      }
      NativeComputerBridgePanels.Panel panel = openPanel(anchor, "设备管理", "");
      if (panel == null) {
        return;
      }
      boolean enabled = device.optInt("enabled") == 1;
      String name = device.optString("name");
      String status = presence(device);
      String direct = directLabel(device);
      // The task action is offered only with persona tasks on and the device not paused; null
      // hides it in the panel.
      Runnable task = personaTasksEnabled() && enabled ? () -> taskInput(device) : null;
      NativeComputerBridgePanels.device(
          panel,
          name,
          status,
          direct,
          enabled,
          task,
          () -> rename(device),
          () -> {
            try {
              post(
                  "/devices/" + deviceId + "/enabled",
                  json().put("enabled", !enabled),
                  response -> setFeedback(enabled ? "已暂停连接" : "已恢复连接"));
            } catch (JSONException ignored) {
            }
          },
          () ->
              confirm(
                  "移除这台电脑？",
                  mcpImportOnly ? "移除后不能再从这台电脑导入 MCP 配置。" : personalOnly ? "将不再接收这台电脑的个人 DeepSeek 回复和新截图。" : "将请求停止任务；已经发生的操作不会撤回。",
                  () -> post("/devices/" + deviceId + "/revoke", json(), response -> {
                    setFeedback("已移除设备");
                  })));
      panel.display(false);
    }

    /**
     * Vertical parents get full-width buttons with no weight. Horizontal ones either share the
     * width equally (width 0, weight 1, when stretched) or wrap their content. Every button after
     * the first gets a 6dp gap above it or at its start.
     */
    void compactAction(
        LinearLayout parent, NativeComputerBridgePanels.Palette palette, String label,
        Consumer<View> action, boolean stretched) {
      Button button = NativeComputerBridgePanels.button(surface.c, palette, label, false);
      button.setOnClickListener(view -> action.accept(view));
      boolean vertical = parent.getOrientation() == LinearLayout.VERTICAL;
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(
              vertical ? LinearLayout.LayoutParams.MATCH_PARENT
                  : stretched ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              vertical || !stretched ? 0 : 1);
      if (parent.getChildCount() > 0) {
        int margin = NativePhonePages.dp(surface.c, 6);
        if (vertical) {
          params.topMargin = margin;
        } else {
          params.setMarginStart(margin);
        }
      }
      parent.addView(button, params);
    }

    /**
     * The action runs only from the positive button; cancelling or dismissing does nothing.
     */
    void confirm(String title, String message, Runnable action) {
      showDialog(
          NativePhonePages.confirm(surface.c)
              .setTitle(title)
              .setMessage(message)
              .setNegativeButton("取消", null)
              .setPositiveButton("确认", (dialog, which) -> action.run())
              .create());
    }

    /**
     * Prompts for a task description for one device and posts it as a task that still waits for
     * confirmation.
     */
    void taskInput(JSONObject device) {
      EditText input = new EditText(surface.c);
      input.setHint("请输入具体目标和限制");
      input.setTextColor(NativePhonePages.Glass.ink());
      input.setMinLines(3);
      input.setMaxLines(8);
      // Prompts are capped at 4,000 characters while typing.
      input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4_000)});
      // One-element arrays let the click listener keep values across taps. The same request_id is
      // sent again when the same prompt is resubmitted, for example after a failed attempt.
      String[] requestId = {UUID.randomUUID().toString()};
      String[] lastPrompt = {null};
      AlertDialog dialog =
          NativePhonePages.confirm(surface.c)
              .setTitle("向 " + device.optString("name") + " 提出任务")
              .setView(input)
              .setNegativeButton("取消", null)
              .setPositiveButton("创建待确认任务", null)
              .create();
      // showDialog sets confirming to hold off polling until dismissal and tracks the dialog for
      // teardown.
      showDialog(dialog);
      if (!dialog.isShowing()) {
        return;
      }
      dialog
          .getButton(AlertDialog.BUTTON_POSITIVE)
          .setOnClickListener(
              view -> {
                String prompt = input.getText().toString().trim();
                if (prompt.isEmpty()) {
                  input.setError("请输入任务");
                  return;
                }
                // A repeated tap with the same text reuses the request id; changed text gets a new one.
                if (lastPrompt[0] != null && !lastPrompt[0].equals(prompt)) {
                  requestId[0] = UUID.randomUUID().toString();
                }
                lastPrompt[0] = prompt;
                try {
                  post(
                      "/tasks",
                      json()
                          .put("device_id", device.optString("id"))
                          .put("prompt", prompt)
                          .put("request_id", requestId[0]),
                      response -> {
                        // The dialog closes only on success; on failure it stays open so the same
                        // text can be sent again with the same request id.
                        dialog.dismiss();
                        setFeedback("任务已提出，请在任务列表核对后确认");
                      });
                } catch (Exception ignored) {
                }
              });
    }

    /** Opens a direct chat with the device when the conversation page supports it. */
    void startChat(String deviceId) {
      // chatOpen stays true until the conversation's close callback runs, which also reloads the
      // page; a false result from open means nothing was shown.
      if (closed || chatOpen || busy || !foreground()) {
        return;
      }
      chatOpen =
          DirectChat.open(
              activity,
              surface.root,
              api,
              deviceId,
              () -> {
                chatOpen = false;
                if (!closed) {
                  load();
                }
              });
      if (!chatOpen) {
        setFeedback("无法打开电脑对话，请刷新设备后重试。");
      }
    }

    /**
     * Rebuilds device cards and, with persona tasks on, the pending task list from a list
     * response.
     */
    void render(JSONObject data) {
      // Rebuild the cards only when something other than the token and timestamps changed.
      try {
        // Works on a deep copy, so the caller's data keeps its token and timestamps for building
        // the views.
        JSONObject normalized = new JSONObject(data.toString());
        normalized.remove("csrf_token");
        JSONArray normalizedDevices = normalized.optJSONArray("devices");
        if (normalizedDevices != null) {
          for (int index = 0; index < normalizedDevices.length(); index++) {
            JSONObject device = normalizedDevices.optJSONObject(index);
            if (device != null) {
              device.remove("last_seen");
            }
          }
        }
        JSONArray normalizedTasks = normalized.optJSONArray("tasks");
        if (normalizedTasks != null) {
          for (int index = 0; index < normalizedTasks.length(); index++) {
            JSONObject task = normalizedTasks.optJSONObject(index);
            if (task != null) {
              task.remove("updated");
            }
          }
        }
        String next = normalized.toString();
        if (next.equals(rendered)) {
          return;
        }
        rendered = next;
      } catch (Exception ignored) {
      }
      devices.removeAllViews();
      tasks.removeAllViews();
      NativePhonePages.Glass.section(devices, "已连接设备", "仅当前账号可见");
      JSONArray connectedDevices = data.optJSONArray("devices");
      if (connectedDevices == null || connectedDevices.length() == 0) {
        NativePhonePages.Glass.note(devices, "暂无设备。在电脑登录同一账号并授权后，设备会自动出现。");
      }
      // One palette is shared by every action button built in this pass.
      NativeComputerBridgePanels.Palette palette = new NativeComputerBridgePanels.Palette();
      if (connectedDevices != null) {
        for (int index = 0; index < connectedDevices.length(); index++) {
          JSONObject device = connectedDevices.optJSONObject(index);
          if (device == null) {
            continue;
          }
          LinearLayout card = card(devices);
          TextView name =
              NativePhonePages.Glass.text(surface.c, device.optString("name"), 17, NativePhonePages.Glass.ink());
          name.setTypeface(null, Typeface.BOLD);
          name.setMaxLines(2);
          name.setEllipsize(TextUtils.TruncateAt.END);
          card.addView(name);
          LinearLayout state = new LinearLayout(surface.c);
          state.setGravity(Gravity.CENTER_VERTICAL);
          state.addView(presenceBadge(presence(device)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          String direct = directLabel(device);
          if (!direct.isEmpty()) {
            TextView directBadge =
                NativePhonePages.Glass.text(surface.c, direct, 12, NativePhonePages.Glass.muted());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(NativePhonePages.dp(surface.c, 12));
            state.addView(directBadge, params);
          }
          card.addView(state, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          String platform = device.optString("platform");
          String workspace = device.optString("workspace");
          // Joins platform and workspace with a separator only when both are present; if both are
          // empty, no meta line is added.
          String info = platform + (platform.isEmpty() || workspace.isEmpty() ? "" : " · ") + workspace;
          if (!info.isEmpty()) {
            TextView meta = NativePhonePages.Glass.text(surface.c, info, 12, NativePhonePages.Glass.muted());
            meta.setMaxLines(1);
            meta.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            card.addView(meta);
          }
          if (personaTasksEnabled()) {
            // Readiness is shown only for online devices that report it.
            String readiness =
                "在线".equals(presence(device)) && device.has("persona_ready")
                    ? device.optBoolean("persona_ready")
                        ? " · 人设任务就绪"
                        : " · 人设任务未就绪，请检查电脑插件"
                    : "";
            NativePhonePages.Glass.note(card, "人设授权：" + scopeLabel(device) + readiness);
          }
          LinearLayout actions = new LinearLayout(surface.c);
          Configuration configuration = surface.c.getResources().getConfiguration();
          // A font scale of 1.35 or more, or a screen narrower than 350dp, stacks the actions
          // vertically.
          boolean vertical =
              configuration.fontScale >= 1.35f || configuration.screenWidthDp < 350;
          actions.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams actionsParams =
              new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          actionsParams.topMargin = NativePhonePages.dp(surface.c, 6);
          card.addView(actions, actionsParams);
          // Direct chat needs the conversation hook found by reflection, a mode other than
          // import-only, a status other than unsupported, and a well-formed device id.
          boolean showDirect = DirectChat.OPEN != null && !mcpImportOnly
              && !"unsupported".equals(device.optString("personal_status"))
              && validTaskId(device.optString("id"));
          if (showDirect) {
            compactAction(
                actions, palette, "开始对话", view -> startChat(device.optString("id")), true);
          }
          if (personaTasksEnabled()) {
            compactAction(
                actions, palette, "人设授权", view -> manageDeviceScope(device, view), true);
          }
          // Device management is always shown; it stretches only when it shares the row with
          // another action, otherwise it wraps.
          compactAction(
              actions,
              palette,
              "设备管理",
              view -> manageDevice(device, view),
              showDirect || personaTasksEnabled());
        }
      }
      // Without persona tasks the pending task section is not built at all.
      if (!personaTasksEnabled()) {
        return;
      }
      JSONArray actionableTasks = data.optJSONArray("tasks");
      if (actionableTasks != null) {
        boolean header = false;
        for (int index = 0; index < actionableTasks.length(); index++) {
          JSONObject task = actionableTasks.optJSONObject(index);
          if (task == null || !activeState(task.optString("state"))) {
            continue;
          }
          // The header is added once, just before the first active task, so a list with no active
          // tasks shows no header.
          if (!header) {
            NativePhonePages.Glass.section(tasks, "待处理任务", "仅显示待确认或仍在运行的任务");
            header = true;
          }
          renderTask(task);
        }
      }
    }

    /**
     * Adds one task card with its actions. The detail button appears only in list mode, and
     * confirm and cancel appear only for matching states.
     */
    void renderTask(JSONObject task) {
      LinearLayout panel = card(tasks);
      String taskId = task.optString("id");
      String state = task.optString("state");
      NativePhonePages.Glass.heroTitle(panel, taskStateLabel(state), "任务");
      // created is in seconds and is multiplied into milliseconds for the formatter; a missing
      // value gives 0, which formats as the epoch.
      String created =
          new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
              .format(new java.util.Date(task.optLong("created") * 1000L));
      NativePhonePages.Glass.note(panel, created + " · 来源：" + source(task)
          + (targetId == null ? "" : " · 电脑：" + deviceName(task.optString("device_id"))));
      TextView prompt =
          NativePhonePages.Glass.text(surface.c, task.optString("prompt"), 14, NativePhonePages.Glass.ink());
      prompt.setTextIsSelectable(true);
      panel.addView(prompt);
      if (!task.optString("progress").isEmpty()) {
        NativePhonePages.Glass.note(panel, task.optString("progress"));
      }
      // The full result is printed only in single-task mode; in list mode it is reached through
      // the detail dialog.
      if (targetId != null && !task.optString("result").isEmpty()) {
        NativePhonePages.Glass.note(panel, "电脑结果");
        TextView result =
            NativePhonePages.Glass.text(surface.c, task.optString("result"), 14, NativePhonePages.Glass.ink());
        result.setTextIsSelectable(true);
        panel.addView(result);
      }
      // Shown only while still running, because a stop request is not confirmed until the computer
      // reports back.
      if (task.optInt("cancel_requested") == 1 && "running".equals(state)) {
        NativePhonePages.Glass.note(panel, "已请求停止，等待电脑回执；尚未确认停止。");
      }
      if (targetId == null) {
        NativePhonePages.Glass.button(panel, "查看任务详情", false, () -> taskDetail(taskId));
      }
      NativePhonePages.Glass.button(panel, "查看运行进度", false, () -> openTimeline(taskId));
      if ("waiting_confirmation".equals(state)) {
        NativePhonePages.Glass.button(
            panel,
            "核对并确认执行",
            false,
            () ->
                confirm(
                    "发送此任务给电脑？",
                    task.optString("prompt"),
                    () ->
                        post(
                            "/tasks/" + taskId + "/confirm",
                            json(),
                            response -> {
                            })));
      }
      // Every active state gets a stop button; running tasks get a stop-request label and the
      // other states a cancel label.
      if (activeState(state)) {
        NativePhonePages.Glass.button(
            panel,
            "running".equals(state) ? "请求停止" : "取消任务",
            true,
            () ->
                post(
                    "/tasks/" + taskId + "/cancel",
                    json(),
                    response -> setFeedback("已请求停止，请等待电脑回执")));
      }
      JSONArray approvals = task.optJSONArray("approvals");
      if (approvals != null) {
        for (int index = 0; index < approvals.length(); index++) {
          JSONObject approval = approvals.optJSONObject(index);
          if (approval == null) {
            continue;
          }
          renderApproval(panel, task, approval);
        }
      }
    }

    /**
     * Allowing goes through a confirmation warning that the reason may not show the full command;
     * rejecting posts immediately.
     */
    void renderApproval(LinearLayout panel, JSONObject task, JSONObject approval) {
      String taskId = task.optString("id");
      NativePhonePages.Glass.note(
          panel,
          "敏感操作："
              + approval.optString("tool")
              + "\n"
              + approval.optString("reason"));
      NativePhonePages.Glass.button(
          panel,
          "查看并处理敏感操作",
          true,
          () ->
              confirm(
                  "仅允许这一次敏感操作？",
                  approval.optString("reason")
                      + "\n此说明未必包含完整命令参数。不确定请取消，并在电脑核对。",
                  () -> decision(taskId, approval.optString("id"), true)));
      NativePhonePages.Glass.button(
          panel, "拒绝敏感操作", true, () -> decision(taskId, approval.optString("id"), false));
    }

    /**
     * Two fixed persona ids map to their own labels; any other id, including an empty one, is
     * shown after a generic persona prefix.
     */
    String source(JSONObject task) {
      String personaId = task.optString("persona_id");
      if ("manual".equals(personaId)) {
        return "手动任务";
      }
      if ("xingling_assistant_main".equals(personaId)) {
        return "主对话";
      }
      return "人设 " + personaId;
    }

    /**
     * Fetches one task and shows its state, source, device, prompt, progress and result in a
     * dialog with a refresh button.
     */
    void taskDetail(String taskId) {
      if (closed || confirming || busy) {
        return;
      }
      api.get(
          PATH + "/tasks/" + taskId,
          response -> {
            if (closed || confirming || activity.isFinishing()) {
              return;
            }
            JSONObject task = response.data.optJSONObject("task");
            if (!response.isSuccessful() || task == null) {
              setFeedback(response.message("无法读取任务详情"));
              return;
            }
            String message =
                taskStateLabel(task.optString("state"))
                    + " · "
                    + source(task)
                    + "\n"
                    + "电脑："
                    + deviceName(task.optString("device_id"))
                    + "\n\n任务：\n"
                    + task.optString("prompt");
            if (!task.optString("progress").isEmpty()) {
              message += "\n\n当前进度：\n" + task.optString("progress");
            }
            if (!task.optString("result").isEmpty()) {
              message += "\n\n电脑结果：\n" + task.optString("result");
            }
            showDialog(
                NativePhonePages.confirm(surface.c)
                    .setTitle("任务详情")
                    .setMessage(message)
                    .setPositiveButton("关闭", null)
                    .setNeutralButton("刷新", null)
                    .create());
            // showDialog stores the new dialog in activeDialog, so reading it back gives the
            // dialog just shown; null means showDialog declined.
            AlertDialog detail = activeDialog;
            if (detail == null) {
              return;
            }
            detail
                .getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(
                    view -> {
                      // Clears the tracking by hand before dismissing, so the dismiss listener
                      // does nothing and the confirming guard in taskDetail lets the refetch
                      // through. This listener also replaces the button's default dismiss.
                      if (activeDialog != detail) {
                        return;
                      }
                      activeDialog = null;
                      confirming = false;
                      detail.dismiss();
                      taskDetail(taskId);
                    });
          });
    }

    void openTimeline(String taskId) {
      // A timeline never opens during a write or while another dialog is up, which also prevents
      // two timelines at once.
      if (!closed && !busy && !confirming && !activity.isFinishing() && validTaskId(taskId)) {
        timeline = new Timeline(taskId);
        timeline.show();
      }
    }

    /**
     * Applies 12dp padding and a 12dp bottom margin, computed from display density. It expects
     * group to have given the panel LinearLayout params, since the cast depends on that.
     */
    LinearLayout card(LinearLayout parent) {
      LinearLayout panel = NativePhonePages.Glass.group(parent);
      int padding = (int) (12 * surface.c.getResources().getDisplayMetrics().density);
      panel.setPadding(padding, padding, padding, padding);
      LinearLayout.LayoutParams params =
          (LinearLayout.LayoutParams) panel.getLayoutParams();
      params.bottomMargin = padding;
      panel.setLayoutParams(params);
      return panel;
    }

    /**
     * Sends an allow or reject for one approval of a task; the page refresh that follows updates
     * the card.
     */
    void decision(String taskId, String approvalId, boolean allow) {
      try {
        post(
            "/tasks/" + taskId + "/approval",
            json().put("approval_id", approvalId).put("allow", allow),
            response -> {
            });
      } catch (Exception ignored) {
      }
    }

    /** Polls and shows the lifecycle stages of one task. */
    final class Timeline implements Runnable {
      final String id;
      final SimpleDateFormat date = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
      /**
       * Accumulated text of every stage line read so far; it is cleared only when the server sets
       * reset.
       */
      final StringBuilder steps = new StringBuilder();
      final TextView state;
      final TextView history;
      final TextView sync;
      final AlertDialog dialog;
      /**
       * Position returned by the server; each request asks only for steps after it, so history is
       * appended rather than refetched.
       */
      int cursor;
      /**
       * Consecutive failed requests other than authorization errors; it feeds the retry backoff
       * and resets on success.
       */
      int failures;
      boolean done;
      /**
       * True while a request is in flight, so a duplicate post of this runnable cannot start a
       * second read.
       */
      boolean pending;

      Timeline(String id) {
        this.id = id;
        LinearLayout layout = NativePhonePages.Glass.column(surface.c);
        int padding = (int) (20 * surface.c.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        state = NativePhonePages.Glass.text(surface.c, "正在读取…", 16, NativePhonePages.Glass.ink());
        history = NativePhonePages.Glass.text(surface.c, "", 14, NativePhonePages.Glass.ink());
        int gap = padding / 2;
        history.setPadding(0, gap, 0, gap);
        sync = NativePhonePages.Glass.text(surface.c, "", 13, NativePhonePages.Glass.muted());
        layout.addView(state);
        layout.addView(history);
        layout.addView(sync);
        NativePhonePages.Glass.note(
            layout,
            "这里只显示任务阶段。详细过程请在电脑端 Harness 的对应会话查看；回执和待处理审批请返回任务卡片查看。");
        ScrollView scroll = new ScrollView(surface.c);
        scroll.addView(layout);
        dialog =
            NativePhonePages.confirm(surface.c)
                .setTitle("任务运行进度")
                .setView(scroll)
                .setPositiveButton("返回任务", null)
                .create();
      }

      /**
       * Sets confirming so the page poll pauses. Dismissal stops this runnable, clears timeline
       * and reloads, since load was skipped while the timeline was set.
       */
      void show() {
        confirming = true;
        dialog.setOnDismissListener(
            view -> {
              handler.removeCallbacks(this);
              if (timeline != this) {
                return;
              }
              timeline = null;
              confirming = false;
              load();
            });
        dialog.show();
        // The first read is posted rather than run inline, so it happens after show returns.
        handler.post(this);
      }

      String stage(String kind) {
        return switch (kind) {
          case "proposed" -> "任务已提出，等待你确认";
          case "confirmed" -> "你已确认执行";
          case "claimed" -> "电脑已领取任务";
          case "approval_waiting" -> "Harness 请求一次敏感操作审批";
          case "approval_allowed" -> "已授权这一次操作（不代表已执行）";
          case "approval_rejected" -> "已拒绝操作";
          default -> "状态已更新";
        };
      }

      /**
       * Skips setText when the content is unchanged, so each poll does not reset identical text.
       */
      void text(TextView view, String value) {
        if (!value.contentEquals(view.getText())) {
          view.setText(value);
        }
      }

      @Override
      public void run() {
        // Stops rescheduling for good when the page closed, the task is final, another timeline
        // replaced this one, or the dialog or activity went away.
        if (closed
            || done
            || pending
            || timeline != this
            || !dialog.isShowing()
            || activity.isFinishing()
            || activity.isDestroyed()) {
          return;
        }
        // The window can be null before the dialog is attached, which is treated like an unfocused
        // dialog.
        View window = dialog.getWindow() == null ? null : dialog.getWindow().getDecorView();
        // Poll only while the dialog is shown and focused; otherwise check again in a second.
        if (window == null || !window.isShown() || !window.hasWindowFocus()) {
          handler.postDelayed(this, 1_000L);
          return;
        }
        pending = true;
        api.get(
            PATH + "/tasks/" + id + "/timeline?after=" + cursor,
            response -> {
              pending = false;
              if (closed
                  || timeline != this
                  || !dialog.isShowing()
                  || activity.isFinishing()
                  || activity.isDestroyed()) {
                return;
              }
              JSONObject body = response.data;
              JSONArray events = body.optJSONArray("steps");
              long delay;
              if (response.isSuccessful() && events != null) {
                // A reset from the server replaces the history instead of appending to text that
                // no longer matches the cursor.
                if (body.optBoolean("reset")) {
                  steps.setLength(0);
                }
                for (int index = 0; index < events.length(); index++) {
                  JSONObject event = events.optJSONObject(index);
                  if (event == null) {
                    continue;
                  }
                  steps.append(date.format(new java.util.Date(event.optLong("at") * 1000L)))
                      .append(" · ")
                      .append(stage(event.optString("kind")))
                      .append('\n');
                }
                // Keeps the old cursor when the response carries none, so the next read does not
                // start over.
                cursor = body.optInt("cursor", cursor);
                failures = 0;
                String currentState = body.optString("state");
                // Any state outside the active ones, including an empty state, ends polling after
                // this update.
                done = !activeState(currentState);
                long finished = body.optLong("finished_at");
                text(
                    state,
                    taskStateLabel(currentState)
                        + (finished > 0
                            ? " · " + date.format(new java.util.Date(finished * 1000L))
                            : "")
                        + (body.optBoolean("stop_requested") ? " · 已请求停止，等待电脑回执" : ""));
                text(history, steps.toString());
                text(
                    sync,
                    done
                        ? "已停止刷新，任务结果请返回任务卡片查看。"
                        : "运行状态自动刷新；网络恢复后从已读位置续读。");
                delay = 3_000L;
              } else if (response.authenticationRequired
                  || response.status == 401
                  || response.status == 403
                  || response.status == 404) {
                // The task is not readable for this account; keep what was read and stop polling.
                text(sync, response.message("当前任务不可读，请重新登录或刷新任务列表。"));
                done = true;
                delay = 3_000L;
              } else {
                // Other failures keep the history and retry with exponential backoff.
                failures++;
                // Example: failures 1, 2 and 3 give 6, 12 and 24 seconds. From 4 on the shift is
                // capped at 16, giving 48 seconds, which the minimum lowers to 30.
                delay = Math.min(30_000, (1 << Math.min(failures, 4)) * 3_000);
                text(sync, "暂时无法同步。已读记录保留，恢复连接后继续刷新。");
              }
              if (!done) {
                handler.postDelayed(this, delay);
              }
            });
      }
    }
  }

  /**
   * Finds a conversation entry point by reflection once, when the class initializes. OPEN stays
   * null when the lookup fails or the method does not return boolean, and the page then hides
   * direct chat.
   */
  private static final class DirectChat {
    static final Method OPEN = find();

    private static java.lang.reflect.Method find() {
      try {
        Class<?> chat =
            Class.forName(
                "cn.ka587.xingling.NativeMainConversation", false,
                NativeComputerBridge.class.getClassLoader());
        Method method =
            chat.getDeclaredMethod(
                "openComputer",
                Activity.class,
                View.class,
                NativeApiClient.class,
                String.class,
                Runnable.class);
        return method.getReturnType() == boolean.class ? method : null;
      } catch (ReflectiveOperationException | LinkageError ignored) {
        return null;
      }
    }

    /**
     * Invokes the method with a null receiver. Any reflective or linkage error, or a result other
     * than true, reports false, and the caller then shows feedback.
     */
    static boolean open(
        Activity activity, View owner, NativeApiClient api, String deviceId, Runnable closed) {
      if (OPEN == null) {
        return false;
      }
      try {
        return Boolean.TRUE.equals(OPEN.invoke(null, activity, owner, api, deviceId, closed));
      } catch (ReflectiveOperationException | LinkageError ignored) {
        return false;
      }
    }
  }
}
