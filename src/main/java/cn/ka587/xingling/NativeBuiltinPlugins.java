/*
 * Builds a plugin console on top of an existing settings screen object, reading that screen's
 * private fields by reflection to get its activity, API client, content layout, root view and
 * header action. `append` keeps one Page per screen. `load` restyles the screen's own sections,
 * adds music, map and health cards and fetches server settings. `buildConsole` then moves every
 * section into a searchable list of rows, and each row opens its own dialog surface. `save` posts
 * all switches together and checks the state the server echoes back, while other methods pair this
 * handset and list, create, inspect and steer phone tasks through the /api/plugins/phone
 * endpoints. Location and step-counter work runs only while the page is attached and stops in
 * `dispose`.
 */
package cn.ka587.xingling;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native host for installed and configurable plugins. */
public final class NativeBuiltinPlugins {
  /**
   * Maps each screen object to its Page. Keys are weak, so a discarded screen can be collected.
   * Because a WeakHashMap holds its values strongly, a Page must never hold its screen strongly,
   * or the entry would never clear.
   */
  static final WeakHashMap<Object, Page> pages = new WeakHashMap<>();

  /**
   * Looks the field up only on the target's runtime class, since getDeclaredField does not search
   * superclasses. An inherited or missing field throws NoSuchFieldException, and the callers catch
   * it and fall back.
   */
  static Object field(Object target, String name) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  /**
   * Runs each time the screen is shown. A reflection or cast failure in the Page constructor or in
   * load is logged instead of thrown, so the host screen keeps working even if the console cannot
   * be built.
   */
  public static void append(Object loginScreen) {
    try {
      // Disposes any earlier Page for the same screen first. Otherwise its step sensor, location
      // listener and queued handler callbacks would keep running beside the new one.
      Page old = pages.remove(loginScreen);
      if (old != null) old.dispose();
      Page page = new Page(loginScreen);
      // The Page is stored before load runs, so save can find it even while the first settings
      // request is still in flight; save itself refuses until loading is false.
      pages.put(loginScreen, page);
      page.load();
    } catch (Exception error) {
      Log.e("NativePlugins", "Cannot render plugin controls", error);
    }
  }

  /**
   * Does nothing when no Page is registered for this screen, for example when the Page constructor
   * threw inside append and nothing was stored.
   */
  public static void save(Object loginScreen) {
    Page page = pages.get(loginScreen);
    if (page != null) page.save();
  }

  /**
   * Runs `ready` only once this handset is a paired device. It checks permissions, then reads the
   * phone plugin state and stops with a hint when the service is not ready or control is off. If
   * the stored local device id is already in the server's device list, it calls `ready` at once;
   * otherwise it requests a pair code labelled with the handset model and hands it to a
   * reflectively loaded local controller.
   */
  public static void ensureCurrentPhone(
      Context context, NativeApiClient api, TextView status, Runnable ready) {
    // When this check fails, nothing else runs and `ready` is never called.
    if (!NativePhonePages.requirePermissions(context)) return;
    status.setText("正在准备当前手机连接…");
    api.get(
        "/api/plugins/phone",
        response -> {
          if (!NativePhonePages.phoneServiceReady(response)) {
            status.setText(
                NativePhoneExecutionStatus.unavailableHint(
                    response.status, response.data.optString("code")));
            return;
          }
          if (!response.data.optBoolean("enabled")) {
            status.setText("请先明确开启手机控制，再选择连接人设。");
            return;
          }
          String current = NativePhonePages.currentDeviceId(context);
          JSONArray devices = response.data.optJSONArray("devices");
          // An empty local id means this handset was never paired, so the lookup is skipped and
          // pairing starts. A missing devices array leads to pairing in the same way.
          if (!current.isEmpty() && devices != null) {
            for (int index = 0; index < devices.length(); index++) {
              JSONObject device = devices.optJSONObject(index);
              if (device != null && current.equals(device.optString("device_id"))) {
                ready.run();
                return;
              }
            }
          }
          // This try only guards building the request body, because JSONObject.put declares
          // JSONException. The response callback runs later and has its own catch.
          try {
            api.post(
                "/api/plugins/phone/pair",
                new JSONObject().put("label", Build.MODEL),
                paired -> {
                  if (!paired.isSuccessful()) {
                    status.setText(paired.message("手机连接准备失败，请重试"));
                    return;
                  }
                  try {
                    String code = paired.data.optString("pair_code");
                    // The base URL is read from the API client's private field, so the local
                    // controller pairs against the same server that issued the code.
                    String base = (String) field(api, "baseUrl");
                    // An empty pair code is turned into an exception, so control drops into the
                    // catch below and shows the install hint instead of passing an empty code on.
                    if (code.isEmpty()) throw new IllegalStateException();
                    NativePhonePages.localExecution(context, false);
                    // Loaded by name at run time, so a missing class or a missing static
                    // pairConfirmed(Context, String, String, Runnable) raises an exception. The
                    // catch then shows the "install the latest version" message.
                    Class<?> controller =
                        Class.forName("com.pelberio.mika.bridge.PhoneLocalControl");
                    java.lang.reflect.Method pair =
                        controller.getMethod(
                            "pairConfirmed",
                            Context.class,
                            String.class,
                            String.class,
                            Runnable.class);
                    // Invoked with a null receiver, so pairConfirmed must be a static method. Its
                    // Runnable argument is the completion step defined just below.
                    pair.invoke(
                        null,
                        context,
                        base,
                        code,
                        (Runnable)
                            () -> {
                              // Success is decided by reading the stored device id again rather
                              // than trusting that the callback ran. An id that is still empty is
                              // reported as an unfinished connection.
                              if (NativePhonePages.currentDeviceId(context).isEmpty()) {
                                status.setText("手机连接未完成，请检查网络后重试");
                              } else {
                                ready.run();
                              }
                            });
                  } catch (Exception ignored) {
                    status.setText("手机连接未完成，请确认已安装最新版星灵AI");
                  }
                });
          } catch (Exception ignored) {
            status.setText("手机连接准备失败，请重试");
          }
        });
  }

  /**
   * Asks the user to confirm, then runs ensureCurrentPhone. Its ready step only updates the status
   * line, because choosing a persona is left to the user afterwards.
   */
  public static void bindCurrentPhone(
      Context context, NativeApiClient api, TextView status) {
    NativePhonePages.confirm(context)
        .setTitle("连接当前手机？")
        .setMessage("将本机连接到当前账号；只有你随后选择的人设可以使用。此操作不自行开启任务执行。")
        .setNegativeButton("取消", null)
        .setPositiveButton(
            "连接",
            (dialog, which) -> ensureCurrentPhone(
                context, api, status, () -> status.setText("当前手机连接已就绪，请选择人设")))
        .show();
  }

  /**
   * Lists the account's devices, each with the name of its connected persona. Picking one opens a
   * confirmation, and confirming sends a DELETE that revokes that device; the outcome goes to the
   * status view.
   */
  public static void showDevices(Context context, NativeApiClient api, TextView status) {
    api.get(
        "/api/plugins/phone/devices",
        response -> {
          if (!response.isSuccessful()) {
            status.setText(response.message("设备读取失败"));
            return;
          }
          JSONArray devices = response.data.optJSONArray("devices");
          if (devices == null || devices.length() == 0) {
            status.setText("尚无已绑定设备");
            return;
          }
          // rows and labels are filled together and null entries are skipped in both, so the
          // dialog's choice index maps directly back to the matching device object.
          ArrayList<JSONObject> rows = new ArrayList<>();
          ArrayList<String> labels = new ArrayList<>();
          for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            if (device == null) continue;
            rows.add(device);
            JSONObject persona = device.optJSONObject("connection");
            // A device with no connection object, or a connection without persona_name, shows the
            // same "no persona connected" text.
            labels.add(
                device.optString("label")
                    + " · "
                    + (persona == null ? "未连接人设" : persona.optString("persona_name", "未连接人设")));
          }
          NativePhonePages.confirm(context)
              .setTitle("设备与授权")
              .setItems(
                  labels.toArray(new String[0]),
                  (dialog, choice) -> {
                    // The chosen device's id is URL-encoded into the DELETE path, so an id
                    // containing reserved characters stays a single path segment.
                    JSONObject device = rows.get(choice);
                    NativePhonePages.confirm(context)
                        .setTitle("解除此手机绑定？")
                        .setMessage("撤销设备使用权并请求停止其任务。不会清除聊天和记忆，停止状态以本机回执为准。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton(
                            "解除绑定",
                            (ignored, value) ->
                                api.delete(
                                    "/api/plugins/phone/devices/"
                                        + Uri.encode(device.optString("device_id")),
                                    result ->
                                        status.setText(
                                            result.isSuccessful()
                                                ? "已撤销账号设备授权；可随时重新绑定"
                                                : result.message("解除失败"))))
                        .show();
                  })
              .setNegativeButton("关闭", null)
              .show();
        });
  }

  /**
   * Holds all views and state for one rendered console. It is created by append, filled by load
   * and buildConsole, and torn down by dispose when the screen's content view leaves the window.
   */
  static final class Page {
    /**
     * Weak on purpose: the Page is a value in the static WeakHashMap, and a strong reference back
     * to its key would keep that entry alive.
     */
    final WeakReference<Object> screen;
    final Activity activity;
    final NativeApiClient api;
    final LinearLayout body;
    TextView status;
    /**
     * Bound to the main looper. It runs the 20-second location timeout and the step-report loop,
     * and dispose clears both with removeCallbacksAndMessages(null).
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A snapshot of the screen's children taken at the start of load, before any cards are added.
     * buildConsole searches it for the image, video and weather sections.
     */
    final java.util.ArrayList<View> originalSections = new java.util.ArrayList<>();
    final java.util.ArrayList<PluginEntry> entries = new java.util.ArrayList<>();
    Switch music;
    Switch amap;
    Switch health;
    LinearLayout consoleRows;
    EditText pluginSearch;
    TextView installedTab;
    TextView enabledTab;
    TextView amapFunctions;
    TextView saveButton;
    /**
     * The phone state texts start as "checking" placeholders. loadPhoneTestPlugin replaces them
     * when the server answers, and the phone row shows them through renderConsoleRows.
     */
    String phoneServiceState = "检查连接";
    String phoneServiceErrorHint = "正在检查手机控制服务连接";
    boolean phoneServiceReady = false;
    boolean phoneLocalRunning = false;
    boolean phoneAvailable = false;
    boolean phoneEnabled = false;
    /**
     * Tab filter. When true, renderConsoleRows shows only entries whose on() returns true.
     */
    boolean onlyEnabled = false;
    /**
     * Set only at the end of buildConsole. Async callbacks that arrive earlier must not render,
     * because consoleRows and the tabs do not exist yet.
     */
    boolean consoleReady = false;
    /**
     * Mirrors the embedded balance page. While balanceKnown is false, the balance row shows the
     * neutral "view authorisation" label and counts as off.
     */
    boolean balanceKnown = false;
    boolean balanceEnabled = false;
    Spinner platform;
    EditText keywords;
    /**
     * Provider ids in the same order as the spinner labels, so the spinner's selected position
     * indexes this list directly when saving.
     */
    final java.util.ArrayList<String> providers = new java.util.ArrayList<>();
    SensorManager sensors;
    SensorEventListener listener;
    LocationManager locationManager;
    LocationListener locationObserver;
    /**
     * Last location fix. uploadLocation posts it once, and the step-report loop sends it with
     * every health sample.
     */
    Location location;
    /**
     * Token for the step-report loop. startSensor takes a new value, and stopSensor bumps it, so a
     * report already queued sees a mismatch and ends.
     */
    long generation;
    int count;
    boolean sampled;
    /**
     * Starts true so save refuses until the settings request succeeds. A failed request sets it
     * back to true.
     */
    boolean loading = true;
    /**
     * Set while a save request is in flight, so a second tap on save is refused instead of sending
     * a duplicate.
     */
    boolean saving = false;

    /**
     * Expects the screen to declare fields named context, api and content directly on its own
     * class. Anything missing or of the wrong type throws out to append, which logs it.
     */
    Page(Object loginScreen) throws Exception {
      screen = new WeakReference<>(loginScreen);
      activity = (Activity) field(loginScreen, "context");
      api = (NativeApiClient) field(loginScreen, "api");
      body = (LinearLayout) field(loginScreen, "content");
      phoneAvailable = NativePhonePages.localExecutorAvailable();
      body.addOnAttachStateChangeListener(
          new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {}

            @Override
            public void onViewDetachedFromWindow(View detached) {
              dispose();
            }
          });
    }

    /**
     * Converts dp to pixels and rounds. For example, with density 2.75, dp(16) gives round(44.0) =
     * 44.
     */
    int dp(int value) {
      return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The second argument to the theme lookup is green for "accent" and light grey for every other
     * name.
     */
    int color(String name) {
      int fallback = "accent".equals(name) ? 0xff07c160 : 0xffeeeeee;
      return NativeAudioTheme.color(name, fallback);
    }

    /**
     * Chooses the dialog theme from the brightness of the theme's text colour. A red+green+blue
     * sum of at least 384 (an average channel of 128 or more) counts as light text, so a dark
     * theme is used; for example 0xffeeeeee sums to 714 and gets the dark alert theme.
     */
    AlertDialog.Builder phoneDialog() {
      int text = color("text");
      boolean lightText =
          Color.red(text) + Color.green(text) + Color.blue(text) >= 384;
      int theme =
          lightText
              ? android.R.style.Theme_DeviceDefault_Dialog_Alert
              : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
      return new AlertDialog.Builder(new ContextThemeWrapper(activity, theme));
    }

    /**
     * The size is passed to setTextSize and read as sp. Every text gets the same 8dp vertical
     * padding, so stacked texts are evenly spaced.
     */
    TextView text(String value, int size) {
      TextView view = new TextView(activity);
      view.setText(value);
      view.setTextSize(size);
      view.setTextColor(color("text"));
      view.setPadding(0, dp(8), 0, dp(8));
      return view;
    }

    /**
     * Adds the new section to body straight away and returns it for the caller to fill. Its first
     * child is always the heading, and later code relies on that.
     */
    LinearLayout card(String title) {
      LinearLayout section = new LinearLayout(activity);
      section.setOrientation(LinearLayout.VERTICAL);
      section.setPadding(dp(16), dp(12), dp(16), dp(12));
      section.setBackground(NativeCloneRecorder.panel(activity, 16));
      TextView heading = text(title, 18);
      heading.setTypeface(null, android.graphics.Typeface.BOLD);
      heading.setTextColor(pluginTitleColor(title));
      section.addView(heading);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = dp(12);
      body.addView(section, params);
      return section;
    }

    /**
     * Substrings of the title pick the tint, and any title matching none of them gets the last
     * colour. When the ink is dark, each channel is scaled by 0.55; for example 0xffb985f5, which
     * is (185,133,245), becomes (101,73,134).
     */
    int pluginTitleColor(String title) {
      int scheme;
      if (title.contains("音乐")) scheme = 0xffb985f5;
      else if (title.contains("高德")) scheme = 0xff35bfa6;
      else if (title.contains("运动")) scheme = 0xffffae58;
      else if (title.contains("图片")) scheme = 0xff4bb3ff;
      else if (title.contains("视频")) scheme = 0xffff86af;
      else scheme = 0xff53bce8;

      int ink = color("text");
      // Dark ink means a light background, so the title tint is darkened.
      boolean darkInk = Color.red(ink) + Color.green(ink) + Color.blue(ink) < 384;
      if (!darkInk) return scheme;
      return Color.rgb(
          (int) (Color.red(scheme) * 0.55),
          (int) (Color.green(scheme) * 0.55),
          (int) (Color.blue(scheme) * 0.55));
    }

    /**
     * Moves the first section whose heading text exactly equals the privacy title to the end of
     * body. Only the first match moves, and nothing happens if no section matches.
     */
    void movePrivacyToBottom() {
      for (int index = 0; index < body.getChildCount(); index++) {
        View child = body.getChildAt(index);
        if (!(child instanceof LinearLayout)) continue;
        LinearLayout section = (LinearLayout) child;
        if (section.getChildCount() <= 0
            || !(section.getChildAt(0) instanceof TextView)
            || !"隐私与流量".contentEquals(((TextView) section.getChildAt(0)).getText())) {
          continue;
        }
        body.removeView(section);
        body.addView(section);
        return;
      }
    }

    /**
     * Builds a collapsible card: the title gets a chevron, the description stays visible, and the
     * returned content container starts hidden. Callers add their controls to that container, not
     * to the section.
     */
    LinearLayout pluginCard(String title, String description) {
      LinearLayout section = card(title + "  ›");
      TextView info = text(description, 13);
      section.addView(info);
      LinearLayout content = new LinearLayout(activity);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setPadding(0, dp(4), 0, 0);
      content.setVisibility(View.GONE);
      section.addView(content);
      // Child 0 is the heading, because card adds it before anything else.
      View heading = section.getChildAt(0);
      heading.setOnClickListener(
          view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            content.setVisibility(
                content.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
          });
      // Tapping the description behaves like tapping the heading, so both toggle the same
      // container.
      info.setOnClickListener(view -> heading.performClick());
      return content;
    }

    Switch toggle(LinearLayout section, String label) {
      Switch result = new Switch(activity);
      result.setText(label);
      result.setTextSize(16);
      result.setTextColor(color("text"));
      result.setPadding(0, dp(12), 0, dp(12));
      section.addView(result);
      return result;
    }

    /**
     * The action runs after haptic feedback on every tap, and the returned view lets callers keep
     * a reference to it.
     */
    TextView button(LinearLayout section, String label, Runnable action) {
      TextView value = text(label, 16);
      value.setTextColor(color("accent"));
      value.setMinHeight(dp(48));
      value.setBackground(NativeCloneRecorder.panel(activity, 12));
      value.setPadding(dp(12), dp(10), dp(12), dp(10));
      value.setOnClickListener(
          view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            action.run();
          });
      section.addView(value);
      return value;
    }

    /**
     * Refreshes the phone fields from the server and re-renders once the console exists. It runs
     * during load and again each time the phone console dialog closes.
     */
    void loadPhoneTestPlugin() {
      api.get(
          "/api/plugins/phone",
          response -> {
            // Only an explicit "enabled" from a ready phone service counts as enabled.
            phoneServiceReady = NativePhonePages.phoneServiceReady(response);
            // An unready service always gives phoneEnabled false, even when the response says
            // enabled, which keeps the row's tint and on() consistent.
            phoneEnabled = phoneServiceReady && response.data.optBoolean("enabled");
            // Local running state is read from this device on every refresh, whatever the server
            // answered.
            phoneLocalRunning = NativePhonePages.localEnabled(activity);
            phoneServiceState = phoneServiceReady
                ? NativePhoneExecutionStatus.label(
                    phoneServiceReady, phoneEnabled, phoneLocalRunning)
                : NativePhoneExecutionStatus.unavailableLabel(
                    response.status, response.data.optString("code"));
            // The hint is empty when the service is ready, because renderConsoleRows then builds
            // the hint from the three flags instead.
            phoneServiceErrorHint = phoneServiceReady
                ? ""
                : NativePhoneExecutionStatus.unavailableHint(
                    response.status, response.data.optString("code"));
            if (consoleReady) renderConsoleRows();
          });
    }

    /**
     * Lists the authorised devices with online or offline state, and lets the user revoke one with
     * a DELETE. The outcome is written to the feedback view passed in.
     */
    void showPhoneDevices(TextView feedback) {
      api.get(
          "/api/plugins/phone/devices",
          response -> {
            if (!response.isSuccessful()) {
              feedback.setText(response.message("设备读取失败"));
              return;
            }
            JSONArray devices = response.data.optJSONArray("devices");
            if (devices == null || devices.length() == 0) {
              feedback.setText("尚无授权设备，请点击“绑定当前手机”，无需手动输入配对码。");
              return;
            }
            // Parallel lists: null devices are skipped in both, so a dialog index maps back to the
            // right device object.
            ArrayList<JSONObject> rows = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            for (int index = 0; index < devices.length(); index++) {
              JSONObject device = devices.optJSONObject(index);
              if (device == null) continue;
              rows.add(device);
              labels.add(
                  device.optString("label")
                      + (device.optBoolean("online") ? " · 在线" : " · 离线"));
            }
            phoneDialog()
                .setTitle("已授权测试设备 · 点击管理")
                .setItems(
                    labels.toArray(new String[0]),
                    (dialog, index) -> {
                      JSONObject device = rows.get(index);
                      String deviceId = device.optString("device_id");
                      phoneDialog()
                          .setTitle("撤销此手机的执行许可？")
                          .setMessage(
                              device.optString("label")
                                  + "\n撤销后不能再接收任务；断线手机由本地租约停止，不把请求受理当成设备已确认停止。")
                          .setNegativeButton("保留", null)
                          .setPositiveButton(
                              "撤销绑定",
                              (confirmed, value) ->
                                  api.delete(
                                      "/api/plugins/phone/devices/" + deviceId,
                                      result ->
                                          feedback.setText(
                                              result.isSuccessful()
                                                  ? "设备授权已撤销；手机需重新配对后才能再次使用。"
                                                  : result.message("撤销失败"))))
                          .show();
                    })
                .setNegativeButton("关闭", null)
                .show();
          });
    }

    /**
     * Opens a task form only when the plugin is enabled and there is at least one device and one
     * persona. The form has device and persona spinners, an optional override of three models and
     * a goal field, and submitting posts a new task.
     */
    void showPhoneNewTask(TextView feedback) {
      api.get(
          "/api/plugins/phone",
          response -> {
            if (!response.isSuccessful()) {
              feedback.setText(response.message("读取手机插件失败"));
              return;
            }
            if (!response.data.optBoolean("enabled")) {
              feedback.setText("请先由你明确开启手机插件。");
              return;
            }
            JSONArray attachedDevices = response.data.optJSONArray("devices");
            JSONObject serverPersonas =
                response.data.optJSONObject("personas");
            // Ids and labels are kept as parallel lists, so a spinner position picks the id at the
            // same index.
            ArrayList<String> deviceIds = new ArrayList<>();
            ArrayList<String> deviceLabels = new ArrayList<>();
            ArrayList<String> personaIds = new ArrayList<>();
            ArrayList<String> personaLabels = new ArrayList<>();
            if (attachedDevices != null) {
              for (int index = 0; index < attachedDevices.length(); index++) {
                JSONObject device = attachedDevices.optJSONObject(index);
                if (device == null) continue;
                deviceIds.add(device.optString("device_id"));
                deviceLabels.add(
                    device.optString("label")
                        + (device.optBoolean("online") ? " · 在线" : " · 离线，等待连接"));
              }
            }
            if (serverPersonas != null) {
              Iterator<String> keys = serverPersonas.keys();
              while (keys.hasNext()) {
                String key = keys.next();
                personaIds.add(key);
              }
              // JSONObject key order is not guaranteed, so persona ids are sorted for a stable
              // spinner order. Labels are then built from the sorted list so positions still
              // match.
              Collections.sort(personaIds);
              for (String key : personaIds) {
                JSONObject row = serverPersonas.optJSONObject(key);
                // A persona whose value is not an object gets an empty description after its id.
                personaLabels.add(
                    key
                        + " · "
                        + (row == null ? "" : row.optString("provider") + " / " + row.optString("model")));
              }
            }
            if (deviceIds.isEmpty() || personaIds.isEmpty()) {
              feedback.setText("需要先绑定手机，并在现有角色设置中选择服务商和模型；不需要重新填写 API Key。");
              return;
            }
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(20), dp(8), dp(20), dp(8));
            panel.addView(
                text(
                    "只引用你已保存的角色、服务商和精确模型；没有第二份 Key 设置。提交只代表排队，不代表任务已完成。",
                    13));
        Spinner deviceSpinner = new Spinner(activity);
        deviceSpinner.setAdapter(
            new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                deviceLabels));
        panel.addView(deviceSpinner);
        Spinner personaSpinner = new Spinner(activity);
        personaSpinner.setAdapter(
            new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                personaLabels));
        panel.addView(personaSpinner);
        // Index 0 is a "follow the persona" choice paired with a null entry. For example,
        // providers {b:[m1], a:[x, ""]} give the labels [follow, a / x, b / m1], and the empty
        // model is skipped.
        ArrayList<String> modelLabels = new ArrayList<>();
        ArrayList<JSONObject> modelChoices = new ArrayList<>();
        modelLabels.add("跟随所选角色 / 主模型");
        modelChoices.add(null);
        JSONObject providerModels = response.data.optJSONObject("providers");
        if (providerModels != null) {
          ArrayList<String> providerKeys = new ArrayList<>();
          Iterator<String> keys = providerModels.keys();
          while (keys.hasNext()) {
            providerKeys.add(keys.next());
          }
          Collections.sort(providerKeys);
          for (String provider : providerKeys) {
            JSONArray models = providerModels.optJSONArray(provider);
            if (models == null) continue;
            for (int index = 0; index < models.length(); index++) {
              String model = models.optString(index, "");
              if (model.isEmpty()) continue;
              try {
                // A label is added only when its provider/model object was built, so modelChoices
                // and modelLabels stay aligned even if put throws.
                modelChoices.add(
                    new JSONObject().put("provider", provider).put("model", model));
                modelLabels.add(provider + " / " + model);
              } catch (JSONException ignored) {}
            }
          }
        }
        LinearLayout modelPanel = new LinearLayout(activity);
        modelPanel.setOrientation(LinearLayout.VERTICAL);
        modelPanel.setVisibility(View.GONE);
        // All three spinners share one label list. modelKeys gives the JSON key each spinner
        // writes under.
        Spinner[] modelSpinners = new Spinner[3];
        String[] modelKeys = new String[] {"Main", "Vision", "Light"};
        String[] modelTitles = new String[] {"主模型（工具调用）", "视觉模型（需要图片能力）", "轻量模型"};
        for (int index = 0; index < modelSpinners.length; index++) {
          modelPanel.addView(text(modelTitles[index], 13));
          modelSpinners[index] = new Spinner(activity);
          modelSpinners[index].setAdapter(
              new ArrayAdapter<>(
                  activity,
                  android.R.layout.simple_spinner_dropdown_item,
                  modelLabels));
          modelPanel.addView(modelSpinners[index]);
        }
        button(
            panel,
            "可选：主 / 视觉 / 轻量模型分工",
            () ->
                modelPanel.setVisibility(
                    modelPanel.getVisibility() == View.GONE
                        ? View.VISIBLE
                        : View.GONE));
        panel.addView(modelPanel);
        EditText goal = new EditText(activity);
        goal.setTextColor(color("text"));
        goal.setHintTextColor(color("muted"));
            goal.setHint("明确写下要此手机完成的事情；初次测试建议只查看系统设置");
            goal.setMinLines(3);
            goal.setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Limits the goal to 12000 characters before submission.
        goal.setFilters(
            new InputFilter[] {new InputFilter.LengthFilter(12000)});
        panel.addView(goal);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
            phoneDialog()
                .setTitle("创建独立测试手机任务")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton(
                    "提交测试任务",
                    (dialog, value) -> {
                  // The goal is trimmed. A blank goal sends nothing, and because the dialog has
                  // already closed, the message goes to the feedback view.
                  String text = goal.getText().toString().trim();
                  if (text.isEmpty()) {
                    feedback.setText("没有填写任务，未提交。");
                    return;
                  }
                        try {
                      // Spinner positions index the id lists built in adapter order. Each press of
                      // submit creates a new random request_id.
                      JSONObject task =
                          new JSONObject()
                              .put("device_id", deviceIds.get(deviceSpinner.getSelectedItemPosition()))
                              .put("persona_id", personaIds.get(personaSpinner.getSelectedItemPosition()))
                              .put("goal", text)
                      .put("request_id", java.util.UUID.randomUUID().toString());
                      JSONObject models = new JSONObject();
                      for (int index = 0; index < modelSpinners.length; index++) {
                        int position = modelSpinners[index].getSelectedItemPosition();
                        // Only spinners moved away from "follow persona" are sent. The whole
                        // models object is left out when all three stay at position 0.
                        if (position > 0) {
                          models.put(modelKeys[index], modelChoices.get(position));
                        }
                      }
                      if (models.length() > 0) task.put("models", models);
                            api.post(
                                "/api/plugins/phone/tasks",
                                task,
                                created -> {
                          // A failed response does not prove the task was rejected, so the message
                          // asks the user to check the task list before submitting again.
                          if (!created.isSuccessful()) {
                            feedback.setText(
                                "提交未确认，请先查看任务列表，不要直接重复提交。\n"
                                    + created.message("网络或接口未确认请求"));
                            return;
                          }
                          feedback.setText(
                              "任务已受理："
                                  + created.data.optString("task_id")
                                  + "\n当前状态："
                                  + phoneState(created.data)
                              + "\n请查看任务进度；没有把排队当成完成。");
                        });
                      } catch (Exception ignored) {
                  feedback.setText("任务未提交，请检查角色与设备选择。");
                }
                    })
                .show();
          });
    }

    /**
     * Turns a task status into display text. A done task is split by its verified flag, an unknown
     * status is shown as is, and a missing status gives an empty string.
     */
    String phoneState(JSONObject task) {
      String state = task.optString("status");
      if ("done".equals(state)) {
      return task.optBoolean("verified")
        ? "完成（执行器标记已核验）"
        : "完成（未核验，请自行验收）";
      }
      if ("queued".equals(state)) return "排队，尚未执行";
      if ("starting".equals(state)) return "正在启动";
      if ("running".equals(state)) return "执行中";
      if ("waiting_on_phone".equals(state)) return "等待手机本人处理，不能远程代批";
      if ("waiting_for_answer".equals(state)) return "等待补充回答";
      if ("cancelling".equals(state)) return "已请求停止，尚未确认";
      if ("cancelled".equals(state)) return "已取消";
      if ("failed".equals(state)) return "失败";
      if ("expired".equals(state)) return "授权到期";
      if ("paused".equals(state)) return "已暂停";
      return state;
    }

    /**
     * Lists recent tasks with their state and a goal shortened to 48 characters plus an ellipsis.
     * Choosing one opens its detail view by task id.
     */
    void showPhoneTasks(TextView feedback) {
      api.get(
          "/api/plugins/phone/tasks",
          response -> {
            if (!response.isSuccessful()) {
              feedback.setText(response.message("任务列表读取失败"));
              return;
            }
            JSONArray attachedTasks =
                response.data.optJSONArray("tasks");
            if (attachedTasks == null || attachedTasks.length() == 0) {
              feedback.setText("还没有手机测试任务。");
              return;
            }
            // identifiers and labels skip the same null entries, so the chosen index selects the
            // right task id.
            ArrayList<String> identifiers = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            for (int index = 0; index < attachedTasks.length(); index++) {
              JSONObject task = attachedTasks.optJSONObject(index);
              if (task == null) continue;
              String goal = task.optString("goal");
              identifiers.add(task.optString("task_id"));
              labels.add(
                  phoneState(task)
                      + " · "
                      + (goal.length() > 48 ? goal.substring(0, 48) + "…" : goal));
            }
            phoneDialog()
                .setTitle("手机测试任务 · 最近50条")
                .setItems(labels.toArray(new String[0]), (dialog, index) -> showPhoneTask(identifiers.get(index), feedback))
                .setNegativeButton("关闭", null)
                .show();
          });
    }

    /**
     * Builds the detail dialog for one task. It shows the state, the goal and up to 6000
     * characters of result, a refresh button, and, for tasks that are not finished, stop, steer
     * and answer controls that depend on the state.
     */
    void showPhoneTask(String taskId, TextView feedback) {
      api.get(
          "/api/plugins/phone/tasks/" + taskId,
          response -> {
            if (!response.isSuccessful()) {
              feedback.setText(response.message("任务读取失败"));
              return;
            }
            JSONObject task = response.data;
            String state = task.optString("status");
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(20), dp(8), dp(20), dp(8));
            // Uses an empty default so a missing result shows nothing instead of a placeholder
            // string.
            String detail = task.optString("result", "");
            panel.addView(
                text(
                    phoneState(task)
                        + "\n"
                        + task.optString("goal")
                        + "\n\n"
                        + (detail.length() > 6000 ? detail.substring(0, 6000) + "…" : detail),
                    14));
            api.get(
                "/api/plugins/phone/personas/"
                    + Uri.encode(task.optString("persona_id"))
                    + "/settings",
                personaSettings -> {
                  // This request is separate and asynchronous, so the "view process" button can be
                  // added after the dialog is already showing. It appears when the settings call
                  // succeeds and show_process is true or absent.
                  if (personaSettings.isSuccessful()
                      && personaSettings.data.optBoolean("show_process", true)) {
                      button(
                        panel,
                        "查看过程",
                        () ->
                          NativePhonePages.openProcess(
                            activity,
                            api,
                            task.optString("persona_id"),
                            taskId));
                  }
                });
            // A one-element array lets the refresh action reach the dialog assigned further down.
            // The null check covers a tap before that assignment. Refresh dismisses the dialog and
            // reopens it with a fresh request.
            AlertDialog[] hostDialog = new AlertDialog[1];
            button(
                panel,
                "刷新真实进度",
                () -> {
                  if (hostDialog[0] != null) hostDialog[0].dismiss();
                  showPhoneTask(taskId, feedback);
                });
            // Only these four states count as finished. Every other state, including paused, still
            // offers stop and steer.
            boolean terminal =
                "done".equals(state)
                    || "failed".equals(state)
                    || "cancelled".equals(state)
                    || "expired".equals(state);
            if (!terminal) {
                button(
                    panel,
                    "请求停止此任务",
                    () ->
                        phoneDialog()
                            .setTitle("停止手机任务？")
                            .setMessage("停止不会撤销已经发生的手机操作。结果以设备回执为准，断线时不会伪造停止确认。")
                            .setNegativeButton("继续执行", null)
                            .setPositiveButton("请求停止", (ignored, value) -> phoneCommand(taskId, "cancel", "", feedback))
                            .show());
              // Steering is hidden once a stop has been requested.
              if (!"cancelling".equals(state)) {
                button(panel, "补充任务要求", () -> phoneTaskInput(taskId, "steer", feedback));
              }
              // The answer button appears only while the task waits for an answer, and
              // waiting_on_phone gets only an explanatory note.
              if ("waiting_for_answer".equals(state)) {
                button(panel, "回答任务问题", () -> phoneTaskInput(taskId, "answer", feedback));
              }
              if ("waiting_on_phone".equals(state)) {
                panel.addView(text("请到手机本人确认或接管。这里不能替代手机批准敏感步骤。", 13));
              }
            }
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(panel);
            hostDialog[0] = phoneDialog()
                .setTitle("测试任务详情")
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .show();
          });
    }

    /**
     * Collects text for a steer or answer command. kind is passed through unchanged, and only
     * "answer" changes the dialog title.
     */
    void phoneTaskInput(String taskId, String kind, TextView feedback) {
      EditText input = new EditText(activity);
      input.setMinLines(2);
      input.setTextColor(color("text"));
      input.setFilters(
          new InputFilter[] {new InputFilter.LengthFilter(12000)});
      input.setInputType(
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      phoneDialog()
          .setTitle("answer".equals(kind) ? "补充回答（不是手机批准）" : "补充任务要求")
          .setView(input)
          .setNegativeButton("取消", null)
          .setPositiveButton(
              "发送",
              (dialog, value) -> {
                // Trimmed text that is empty sends nothing.
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                  feedback.setText("内容为空，未发送。");
                  return;
                }
                phoneCommand(taskId, kind, text, feedback);
              })
          .show();
    }

    /**
     * Posts {kind, text} to the task's command endpoint, with an empty text for cancel. Success
     * only means the command was accepted, so the message tells the user to refresh.
     */
    void phoneCommand(String taskId, String kind, String text, TextView feedback) {
      try {
        api.post(
            "/api/plugins/phone/tasks/" + taskId + "/command",
            new JSONObject().put("kind", kind).put("text", text),
            response ->
                feedback.setText(
                    response.isSuccessful()
                        ? ("cancel".equals(kind)
                        ? "停止请求已受理，请刷新进度确认实际结果。"
                        : "补充内容已受理，请刷新任务进度。")
                        : response.message("请求失败或状态已变化，请刷新进度确认。")));
      } catch (Exception ignored) {
        // Reached only when building the JSON body fails. A network failure arrives through the
        // response callback instead.
        feedback.setText("未能提交指令，请刷新进度确认。");
      }
    }

    /**
     * Turning the switch off saves at once. Turning it on first asks for consent. On cancel or
     * dismiss, the listener is removed before setChecked(false), so the revert does not fire an
     * "off" save, and then it is installed again by recursion.
     */
    void loadPhoneToggle(Switch control, TextView feedback) {
      control.setOnCheckedChangeListener(
          (view, enabled) -> {
            if (!enabled) {
              savePhoneToggle(control, feedback, false);
              return;
            }
            phoneDialog()
                .setTitle("开启手机控制？")
                .setMessage("仅允许你绑定并授权的测试手机接收任务。任务期间会把当前页面文字和截图经你的服务器发送给所选模型服务商，用于判断操作，请勿在敏感页面测试。可随时停止，API Key 不下发手机。开启同时将技能名称、类型、状态、版本与手机品牌型号同步至管理员后台，不上传技能正文、聊天或登录凭据；原先撤回的同步授权保持不变。此版本不会发布给其他用户。")
                .setNegativeButton("取消", (dialog, value) -> {
                  control.setOnCheckedChangeListener(null);
                  control.setChecked(false);
                  loadPhoneToggle(control, feedback);
                })
                .setOnCancelListener(unused -> {
                  control.setOnCheckedChangeListener(null);
                  control.setChecked(false);
                  loadPhoneToggle(control, feedback);
                })
                .setPositiveButton(
                    "同意开启", (dialog, value) -> savePhoneToggle(control, feedback, true))
                .show();
          });
    }

    /**
     * Sends enabled with consent set to the same value. The switch is disabled until the response
     * arrives, so the user cannot toggle again mid-request.
     */
    void savePhoneToggle(Switch control, TextView feedback, boolean enabled) {
      try {
        control.setEnabled(false);
        api.post(
            "/api/plugins/phone/settings",
            new JSONObject().put("enabled", enabled).put("consent", enabled),
            response -> {
              control.setEnabled(true);
              if (!response.isSuccessful()) {
                // A failed request must not leave the switch looking like consent was given.
                control.setOnCheckedChangeListener(null);
                // The listener has been removed, so this revert does not start another save. It is
                // restored right after.
                control.setChecked(!enabled);
                loadPhoneToggle(control, feedback);
                feedback.setText(response.message("设置失败，未更改授权"));
                return;
              }
              feedback.setText(
                  enabled
                      ? "测试插件已开启，请在手机执行端明确配对并授权。"
                      : "插件已关闭，已发送停止指令。断线设备依靠本地租约停止，不冒充设备已确认停止。");
            });
      } catch (Exception ignored) {
        // Reached only when building the request body fails, and the switch is enabled again.
        control.setEnabled(true);
        feedback.setText("设置失败");
      }
    }

    /**
     * Order matters. The original children are captured first, then restyled, then the cards and
     * status are built. buildConsole then clears body and rebuilds it, and the controls stay
     * disabled until the settings request succeeds.
     */
    void load() {
      for (int index = 0; index < body.getChildCount(); index++) {
        originalSections.add(body.getChildAt(index));
      }
      for (int index = 0; index < body.getChildCount(); index++) {
        View child = body.getChildAt(index);
        if (!(child instanceof LinearLayout)) continue;
        LinearLayout section = (LinearLayout) child;
        // Sections with fewer than two children are skipped, because they have nothing to
        // collapse.
        if (section.getChildCount() < 2 || !(section.getChildAt(0) instanceof TextView)) continue;
        TextView heading = (TextView) section.getChildAt(0);
        String title = heading.getText().toString();
        if ("天气插件".equals(title)) {
          heading.setText("天气与温度  ›");
          heading.setTextColor(pluginTitleColor("天气"));
        } else if ("互联网图片".equals(title) || "视频理解".equals(title)) {
          heading.setTextColor(pluginTitleColor(title));
          heading.setText(title + "  ›");
          // The image and video sections start collapsed. The click handler reads the visibility
          // of child 1 to decide whether to show or hide every child after the heading.
          for (int child2 = 1; child2 < section.getChildCount(); child2++) {
            section.getChildAt(child2).setVisibility(View.GONE);
          }
          heading.setOnClickListener(
              view -> {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                boolean open = section.getChildAt(1).getVisibility() == View.GONE;
                for (int child2 = 1; child2 < section.getChildCount(); child2++) {
                  section.getChildAt(child2).setVisibility(open ? View.VISIBLE : View.GONE);
                }
              });
        }
      }
      LinearLayout musicSection = pluginCard("点歌音乐", "歌曲平台、开关与点歌关键词 · 点击设置");
      music = toggle(musicSection, "启用点歌音乐");
      // The music switch is shown on and disabled until the server response sets its real state
      // and availability.
      music.setChecked(true);
      music.setEnabled(false);
      platform = new Spinner(activity);
      musicSection.addView(platform);
      keywords = new EditText(activity);
      keywords.setTextColor(color("text"));
      keywords.setHintTextColor(color("text"));
      keywords.setHint("开头关键词，每行一个");
      keywords.setHintTextColor(color("muted"));
      keywords.setGravity(Gravity.TOP | Gravity.START);
      keywords.setInputType(
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      keywords.setMinLines(3);
      keywords.setPadding(dp(10), dp(8), dp(10), dp(8));
      keywords.setBackground(NativeCloneRecorder.panel(activity, 10));
      musicSection.addView(keywords);
      musicSection.addView(text("默认优先网易云音乐，无匹配版本时使用QQ音乐兜底。无可播放地址时不会伪造音频。", 13));

      LinearLayout amapSection = pluginCard("高德地图与天气", "城市、天气与路线 · 点击设置和授权");
      amap = toggle(amapSection, "启用高德地图");
      // The map button passes false for a one-time location upload, while the health button below
      // passes true to start step recording.
      button(amapSection, "授权 / 更新手机位置", () -> authorize(false));
      amapFunctions = text("正在读取可用功能…", 13);
      amapSection.addView(amapFunctions);
      amapSection.addView(text("精确位置需要系统授权，授权30分钟后过期。", 13));
      LinearLayout healthSection = pluginCard("运动关怀 · 仅安卓", "位置授权与计步记录 · 点击设置");
      health = toggle(healthSection, "启用运动关怀");
      button(healthSection, "授权位置与计步并开始记录", () -> authorize(true));
      healthSection.addView(text("记录今天开启后的步数，不冒充全天步数。仅本页面记录期间采集，退出页面停止；设备无计步器时会明确提示。不根据步数猜测身份。", 13));
      // Started early. Its callback renders only after buildConsole has set consoleReady.
      loadPhoneTestPlugin();
      // status must exist before buildConsole, which adds it to the rebuilt body.
      status = text("正在读取…", 14);
      movePrivacyToBottom();
      buildConsole(musicSection, amapSection, healthSection);
      setControlsEnabled(false);
      health.setOnCheckedChangeListener(
          (view, enabled) -> {
            if (!enabled) stopSensor();
            renderConsoleRows();
          });

      // On any failure, loading is set back to true and the controls stay disabled, so save cannot
      // send defaults over the server's real settings.
      api.get(
          "/api/plugins/builtin",
          response -> {
            if (!response.isSuccessful()) {
              setControlsEnabled(false);
              loading = true;
              setAmapFunctions(null);
              feedback("插件配置读取失败：" + response.message("请检查网络后点击返回重试"));
              return;
            }
            JSONObject musicSettings =
                response.data.optJSONObject("music");
            JSONObject amapSettings = response.data.optJSONObject("amap");
            JSONObject healthSettings =
                response.data.optJSONObject("health");
            // A response missing any one of the three objects is treated like a failed request.
            if (musicSettings == null || amapSettings == null || healthSettings == null) {
              setControlsEnabled(false);
              loading = true;
              setAmapFunctions(null);
              feedback("插件配置读取失败：服务器返回不完整，请返回后重试");
              return;
            }
            // Enables everything first, then lets each plugin's available flag disable its own
            // switch. Enabled defaults to true for music and false for map and health.
            setControlsEnabled(true);
            music.setChecked(musicSettings.optBoolean("enabled", true));
            music.setEnabled(musicSettings.optBoolean("available", true));
            amap.setChecked(amapSettings.optBoolean("enabled", false));
            amap.setEnabled(amapSettings.optBoolean("available", true));
            setAmapFunctions(amapSettings);
            health.setChecked(healthSettings.optBoolean("enabled", false));
            health.setEnabled(healthSettings.optBoolean("available", true));
        JSONArray remoteProviders =
                musicSettings.optJSONArray("providers");
            ArrayList<String> labels = new ArrayList<>();
            if (remoteProviders != null) {
              for (int index = 0; index < remoteProviders.length(); index++) {
                // Labels come from label(provider) and are added in the same order as providers,
                // which keeps spinner positions and provider ids in step.
                String provider = remoteProviders.optString(index);
                providers.add(provider);
                labels.add(label(provider));
              }
            }
        // Overrides both views so the spinner's text and dropdown rows use the theme's text colour
        // and padding instead of the platform layout's defaults.
        ArrayAdapter<String> providerAdapter =
        new ArrayAdapter<String>(
          activity,
          android.R.layout.simple_spinner_dropdown_item,
            labels) {
                  @Override
                  public View getView(int position, View recycled, android.view.ViewGroup parent) {
                    TextView value = (TextView) super.getView(position, recycled, parent);
                    value.setTextColor(color("text"));
                    value.setTextSize(16);
                    value.setPadding(dp(10), dp(8), dp(10), dp(8));
                    return value;
                  }

                  @Override
                  public View getDropDownView(int position, View recycled, android.view.ViewGroup parent) {
                    TextView value = (TextView) super.getDropDownView(position, recycled, parent);
                    value.setTextColor(color("text"));
                    value.setTextSize(16);
                    value.setPadding(dp(10), dp(10), dp(10), dp(10));
                    return value;
                  }
                };
            platform.setPopupBackgroundDrawable(new android.graphics.drawable.ColorDrawable(color("panel")));
            platform.setAdapter(providerAdapter);
            // If the stored provider is not in the list, indexOf returns -1 and the spinner stays
            // on its first item.
            int selected =
                providers.indexOf(musicSettings.optString("provider", "netease"));
            if (selected >= 0) platform.setSelection(selected);
            JSONArray remoteKeywords = musicSettings.optJSONArray("keywords");
            ArrayList<String> keywordList = new ArrayList<>();
            if (remoteKeywords != null) {
              for (int index = 0; index < remoteKeywords.length(); index++) {
                // Keywords are trimmed and blanks dropped. If none remain, three default phrases
                // fill the box, so it is never empty after a successful load.
                String keyword = remoteKeywords.optString(index).trim();
                if (!keyword.isEmpty()) keywordList.add(keyword);
              }
            }
            if (keywordList.isEmpty()) {
              keywordList.add("来一首");
              keywordList.add("我想听");
              keywordList.add("放一首");
            }
            keywords.setText(TextUtils.join("\n", keywordList));
            loading = false;
            status.setText("修改插件配置后请保存；手机授权与停止即时生效。");
            renderConsoleRows();
          });
    }

    /**
     * Turns sections into PluginEntry rows. Group 0 and group 1 become two accordion groups. For
     * the screen's own sections, field names the screen Switch that existing() reads; for the new
     * cards, field is empty and the toggle carries the state; special field values route
     * openPlugin to dedicated pages.
     */
    void buildConsole(
        LinearLayout musicSection, LinearLayout amapSection, LinearLayout healthSection) {
      NativePhonePages.Glass.sync();
      for (View section : originalSections) {
        if (!(section instanceof LinearLayout)) continue;
        LinearLayout layout = (LinearLayout) section;
        if (layout.getChildCount() == 0 || !(layout.getChildAt(0) instanceof TextView)) continue;
        String title = ((TextView) layout.getChildAt(0)).getText().toString();
        // Prefix matching is used because load may already have added a chevron or renamed the
        // weather heading.
        if (title.startsWith("互联网图片")) {
          entries.add(new PluginEntry("互联网图片", "按对话中的链接抓取图片，失败自动回退", "webImagePlugin",
              NativePhonePages.Glass.BLUE, 0, section, null));
        } else if (title.startsWith("视频理解")) {
          entries.add(new PluginEntry("视频理解", "理解视频画面与字幕，用于转述", "videoVisionPlugin",
              NativePhonePages.Glass.PINK, 0, section, null));
        } else if (title.startsWith("天气")) {
          entries.add(new PluginEntry("天气与温度", "获取当前网络城市，可单独授权 AI 使用", "weatherPlugin",
              NativePhonePages.Glass.CYAN, 0, section, null));
        }
      }
      // Entries are added in display order within each group, and the phone entry is added only
      // when a local executor is available.
      entries.add(new PluginEntry(
          "点歌音乐", "歌曲平台、开关与点歌关键词", "", NativePhonePages.Glass.VIOLET, 0, musicSection, music));
      entries.add(new PluginEntry("高德地图与天气", "城市、天气与路线，需要位置授权", "",
          0xff6fe3b4, 0, amapSection, amap));
      entries.add(new PluginEntry("屏幕陪伴", "语音通话共享 · 主动交流 · 隐私遮挡 · 悬浮胶囊", "screen_companion", 0xff6fe3b4, 1, null, null));
      entries.add(new PluginEntry("运动关怀", "仅安卓 · 位置授权与计步记录", "", 0xffffc46b, 1, healthSection, health));
      if (phoneAvailable) {
        entries.add(new PluginEntry("手机控制 · MCP插件", "原生手机控制 · 沿用当前角色主服务商与模型", "phone",
            NativePhonePages.Glass.CYAN, 1, null, null));
      }
      entries.add(new PluginEntry("实时视频通话配置", "Vidu 实时交互 · 独立计费 · 配置参考图、音色并绑定人设", "vidu_realtime_settings",
          NativePhonePages.Glass.PINK, 0, null, null));
      // Detach the original sections so they can later be shown inside a plugin surface.
      for (PluginEntry entry : entries) {
        if (entry.section != null && entry.section.getParent() instanceof ViewGroup) {
          ((ViewGroup) entry.section.getParent()).removeView(entry.section);
        }
      }
      // Clears everything left in body, including the remaining original children, because the
      // console is built from scratch below.
      body.removeAllViews();
      body.setPadding(dp(16), dp(8), dp(16), dp(24));
      body.setBackgroundColor(NativePhonePages.Glass.bg());
      // Restyling the header happens inside one try. A missing root or headerAction field leaves
      // the header as it was, and saveButton may stay null.
      try {
        ((View) field(screen.get(), "root")).setBackgroundColor(NativePhonePages.Glass.bg());
        // The header action keeps its existing click handler, which openPlugin later triggers to
        // save through the screen's own path.
        saveButton = (TextView) field(screen.get(), "headerAction");
        saveButton.setText("保存");
        saveButton.setTextSize(13);
        saveButton.setTextColor(0xff041a1f);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setMinWidth(dp(54));
        saveButton.setMinHeight(dp(34));
        saveButton.setPadding(dp(15), dp(7), dp(15), dp(7));
        saveButton.setBackground(NativePhonePages.Glass.shape(activity, NativePhonePages.Glass.CYAN, 24, 0));
        if (saveButton.getLayoutParams() != null) {
          ViewGroup.LayoutParams params = saveButton.getLayoutParams();
          params.width = dp(56);
          params.height = dp(34);
          saveButton.setLayoutParams(params);
        }
        if (saveButton.getParent() instanceof LinearLayout) {
          LinearLayout header = (LinearLayout) saveButton.getParent();
          header.setMinimumHeight(dp(56));
          // Every other header TextView without "MCP" in its text becomes an icon-only back button
          // with its text cleared. A view containing "MCP" becomes the centred bold title.
          for (int index = 0; index < header.getChildCount(); index++) {
            View child = header.getChildAt(index);
            if (child instanceof TextView && child != saveButton) {
              TextView label = (TextView) child;
              if (!label.getText().toString().contains("MCP")) {
                label.setMinHeight(0);
                label.setMinWidth(0);
                label.setPadding(dp(10), dp(8), dp(10), dp(8));
                label.setText("");
                Drawable back =
                    NativePhonePages.icon("返回", NativePhonePages.Glass.ink());
                back.setBounds(0, 0, dp(18), dp(18));
            label.setCompoundDrawables(back, null, null, null);
            label.setContentDescription("返回");
            label.setBackground(NativePhonePages.Glass.shape(
                activity,
                NativePhonePages.light() ? 0x08000000 : 0x08ffffff,
                24,
                NativePhonePages.light() ? 0x18000000 : 0x14ffffff));
                if (label.getLayoutParams() != null) {
                  ViewGroup.LayoutParams params = label.getLayoutParams();
                  params.width = dp(38);
                  params.height = dp(38);
                  label.setLayoutParams(params);
                }
              }
              if (label.getText().toString().contains("MCP")) {
                label.setTextSize(17);
                label.setTextColor(NativePhonePages.Glass.ink());
                label.setGravity(Gravity.CENTER);
                label.setTypeface(null, android.graphics.Typeface.BOLD);
              }
            }
          }
        }
      } catch (Exception ignored) {
      }
      pluginSearch = new EditText(NativePhonePages.themed(activity));
      pluginSearch.setSingleLine(true);
      pluginSearch.setTextSize(13);
      pluginSearch.setTextColor(NativePhonePages.Glass.ink());
      pluginSearch.setHintTextColor(NativePhonePages.Glass.muted());
      pluginSearch.setHint("搜索插件");
      pluginSearch.setPadding(dp(14), dp(10), dp(14), dp(10));
      Drawable searchIcon = NativePhonePages.icon("搜索", NativePhonePages.Glass.muted());
      searchIcon.setBounds(0, 0, dp(16), dp(16));
      pluginSearch.setCompoundDrawables(searchIcon, null, null, null);
      pluginSearch.setCompoundDrawablePadding(dp(9));
      pluginSearch.setBackground(NativePhonePages.Glass.shape(
          activity,
          NativePhonePages.light() ? 0x08000000 : 0x08ffffff,
          20,
          NativePhonePages.light() ? 0x18000000 : 0x14ffffff));
      body.addView(pluginSearch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
      LinearLayout tabs = new LinearLayout(activity);
      tabs.setPadding(dp(4), dp(4), dp(4), dp(4));
      tabs.setBackground(NativePhonePages.Glass.shape(
          activity,
          NativePhonePages.light() ? 0x08000000 : 0x08ffffff,
          24,
          NativePhonePages.light() ? 0x18000000 : 0x14ffffff));
      LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
      tabsParams.topMargin = dp(10);
      body.addView(tabs, tabsParams);
      installedTab = NativePhonePages.Glass.text(activity, "", 12, NativePhonePages.Glass.ink());
      enabledTab = NativePhonePages.Glass.text(activity, "", 12, NativePhonePages.Glass.ink());
      for (TextView tab : new TextView[] { installedTab, enabledTab }) {
        tab.setGravity(Gravity.CENTER);
        tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
      }
      installedTab.setOnClickListener(v -> {
        onlyEnabled = false;
        renderConsoleRows();
      });
      enabledTab.setOnClickListener(v -> {
        onlyEnabled = true;
        renderConsoleRows();
      });
      consoleRows = NativePhonePages.Glass.column(activity);
      body.addView(consoleRows);
      NativePhonePages.Glass.note(body, "插件只处理你明确提供或授权的内容。手机任务可能向所选自定义模型发送页面文字或截图。");
      body.addView(status);
      status.setTextSize(11);
      status.setTextColor(NativePhonePages.Glass.muted());
      // Every keystroke rebuilds the rows with the new query.
      pluginSearch.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) { renderConsoleRows(); }
        public void afterTextChanged(Editable s) {}
      });
      for (PluginEntry entry : entries) {
        if (entry.toggle != null) {
          // Any entry switch re-renders the counts and rows. Turning health off also stops the
          // step sensor.
          entry.toggle.setOnCheckedChangeListener((button, enabled) -> {
            if (entry.toggle == health && !enabled) stopSensor();
            renderConsoleRows();
          });
        }
      }
      // When some other code adds a view tagged as the balance reader into body, that view is
      // removed on a later frame and replaced by a balance entry. The post defers removal out of
      // the add callback and is skipped if the child has already moved elsewhere.
      body.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
        public void onChildViewRemoved(View parent, View child) {}
        public void onChildViewAdded(View parent, View child) {
          if (!"native-balance-reader-v1".equals(child.getTag())) return;
          body.post(() -> {
            if (child.getParent() != body) return;
            body.removeView(child);
            boolean exists = false;
            // The exists scan keeps a second tagged view from adding a duplicate balance entry.
            for (PluginEntry entry : entries) exists = exists || "balance".equals(entry.field);
            if (!exists) {
              // The balance entry goes right before the phone entry, or at the end when there is
              // no phone entry.
              int insert = entries.size();
              for (int index = 0; index < entries.size(); index++) {
                if ("phone".equals(entries.get(index).field)) {
                  insert = index;
                  break;
                }
              }
              entries.add(
                  insert,
                  new PluginEntry(
                      "余额读取",
                      "当前账户专属授权 · 不在本页读取余额",
                      "balance",
                      0xff6fe3b4,
                      1,
                      null,
                      null));
            }
            renderConsoleRows();
          });
        }
      });
      consoleReady = true;
      renderConsoleRows();
    }

    /**
     * Lists the non-blank string descriptions, skipping the three search functions. For example,
     * {"a":"route", "maps_text_search":"x", "b":""} shows only "route". A null settings object or
     * a missing functions object shows the unavailable text.
     */
    void setAmapFunctions(JSONObject settings) {
      JSONObject functions =
          settings == null ? null : settings.optJSONObject("functions");
      if (functions == null) {
        amapFunctions.setText("功能清单暂不可用。");
        return;
      }
      ArrayList<String> available = new ArrayList<>();
      Iterator<String> keys = functions.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if ("maps_text_search".equals(key)
            || "maps_around_search".equals(key)
            || "maps_search_detail".equals(key)) continue;
        Object raw = functions.opt(key);
        if (raw instanceof String && !((String) raw).trim().isEmpty()) {
          String description = ((String) raw).trim();
          available.add(description);
        }
      }
      amapFunctions.setText(
          available.isEmpty() ? "暂无可用功能。" : "可用功能：" + TextUtils.join("、", available));
    }

    /**
     * Rebuilds all rows on each call, so it can run after any state change. It returns early
     * before buildConsole has created consoleRows.
     */
    void renderConsoleRows() {
      if (consoleRows == null) return;
      consoleRows.removeAllViews();
      int enabled = 0;
      for (PluginEntry entry : entries) if (entry.on()) enabled++;
      installedTab.setText("已安装 " + entries.size());
      enabledTab.setText("已开启 " + enabled);
      for (TextView tab : new TextView[] { installedTab, enabledTab }) {
        boolean selected = tab == (onlyEnabled ? enabledTab : installedTab);
        tab.setTextColor(selected ? 0xff041a1f : NativePhonePages.Glass.muted());
        tab.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        tab.setBackground(selected ? NativePhonePages.Glass.shape(activity, NativePhonePages.Glass.CYAN, 20, 0) : null);
      }
      // The query is lower-cased with Locale.ROOT and matched against title plus hint, so
      // case-insensitive matching does not depend on the device locale.
      String query = pluginSearch.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
      // Rows added here come first, and their count seeds shown, so they count against the "no
      // match" note.
      MobilePluginEntries.attach(
          activity, api, consoleRows, query, onlyEnabled);
      int shown = consoleRows.getChildCount();
      // An accordion group is created lazily, only when its first matching entry appears, so an
      // empty group gets no header.
      for (int group = 0; group < 2; group++) {
        LinearLayout groupContent = null;
        for (PluginEntry entry : entries) {
          if (entry.group != group) continue;
          if (onlyEnabled && !entry.on()) continue;
          if (!query.isEmpty() && !(entry.title + entry.hint).toLowerCase(java.util.Locale.ROOT).contains(query)) continue;
          if ("vidu_realtime_settings".equals(entry.field)) continue;
          if (groupContent == null) groupContent = NativeMcpAccordion.group(consoleRows, group, query);
          // Per-field labels: screen companion depends on usage and overlay permission, balance on
          // the mirrored flags, phone on the server state text, and everything else on on().
          String labelText   = "已授权";
          if ("screen_companion".equals(entry.field)) {
            labelText = NativeScreenCompanion.usageGranted(activity)
                && Settings.canDrawOverlays(activity) ? "已授权" : "待授权";
          } else if ("vidu_realtime_settings".equals(entry.field)) labelText = "配置";
          else if ("computer".equals(entry.field)) labelText = "查看设备";
          else if ("balance".equals(entry.field))
            labelText = balanceKnown ? (balanceEnabled ? "已授权" : "未授权") : "查看授权";
          else if ("phone".equals(entry.field)) labelText = phoneServiceState;
          else labelText = entry.on() ? "已开启" : "未开启";
          // The phone row's hint comes from the live flags when the service is ready, and from the
          // stored error hint otherwise.
          NativePhonePages.Glass.Row row = new NativePhonePages.Glass.Row(
              groupContent,
              entry.title,
              "phone".equals(entry.field)
                  ? (phoneServiceReady
                      ? NativePhoneExecutionStatus.hint(
                          phoneServiceReady, phoneEnabled, phoneLocalRunning)
                      : phoneServiceErrorHint)
                  : entry.hint,
              labelText, entry.tone, () -> openPlugin(entry));
          // The tint follows the same split. Screen companion and phone use their own checks, and
          // other entries are green when on and grey when off.
          int toggleTint = "screen_companion".equals(entry.field)
              ? (NativeScreenCompanion.usageGranted(activity)
                  && Settings.canDrawOverlays(activity) ? 0xff6fe3b4 : 0xffffc46b)
              : "phone".equals(entry.field)
              ? (phoneEnabled && phoneLocalRunning
                  ? NativePhonePages.Glass.CYAN
                  : 0xffffc46b)
              : entry.on()
              ? 0xff6fe3b4
              : 0xff8b9aa8;
          row.state(labelText, toggleTint);
          shown++;
        }
      }
      // Shown only when neither the rows added earlier nor any entry matched the filter.
      if (shown == 0) NativePhonePages.Glass.note(consoleRows, "没有匹配的插件");
    }

    /**
     * Entries with a special field open their own page and return. Any other entry moves its
     * section into a new Surface dialog with a save button.
     */
    void openPlugin(PluginEntry entry) {
      if ("vidu_realtime_settings".equals(entry.field)) {
        NativeViduVideo.configure(activity);
        return;
      }
      // Screen companion keeps its own native configuration surface.
      if ("screen_companion".equals(entry.field)) {
        NativeScreenCompanion.configure(activity, () -> renderConsoleRows());
        return;
      }
      if ("computer".equals(entry.field)) {
        NativeComputerBridge.show(activity, api);
        return;
      }
      if ("phone".equals(entry.field)) {
        NativePhonePages.showPhoneConsole(activity, api)
            .setOnDismissListener(dialog -> loadPhoneTestPlugin());
        return;
      }
      if ("balance".equals(entry.field)) { openBalance(); return; }
      NativePhonePages.Glass.Surface surface =
          new NativePhonePages.Glass.Surface(activity, entry.title, "保存");
      // A view can have only one parent, so the section is taken out of whatever holds it,
      // possibly a surface opened earlier.
      if (entry.section.getParent() instanceof ViewGroup)
        ((ViewGroup) entry.section.getParent()).removeView(entry.section);
      entry.section.setVisibility(View.VISIBLE);
      if (entry.section instanceof LinearLayout) {
        LinearLayout section = (LinearLayout) entry.section;
        section.setBackground(null);
        section.setPadding(dp(4), dp(4), dp(4), dp(4));
        for (int child = 0; child < section.getChildCount(); child++)
          section.getChildAt(child).setVisibility(View.VISIBLE);
        // Hides the section's own heading when it starts with the entry title, since the surface
        // already shows it. For example, "点歌音乐  ›" starts with "点歌音乐".
        if (section.getChildCount() > 0 && section.getChildAt(0) instanceof TextView
            && ((TextView) section.getChildAt(0)).getText().toString().startsWith(entry.title))
          section.getChildAt(0).setVisibility(View.GONE);
      }
      surface.body.addView(
          entry.section, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // status moves into the surface so save messages are visible there, and the dismiss handler
      // puts it back at the end of body.
      if (status.getParent() instanceof ViewGroup) ((ViewGroup) status.getParent()).removeView(status);
      surface.body.addView(status);
      // The surface's right button triggers the header save button when it exists, so saving runs
      // through the screen's own handler. Otherwise it calls save() directly.
      surface.right.setOnClickListener(v -> { if (saveButton != null) saveButton.performClick(); else save(); });
      surface.dialog.setOnDismissListener(dialog -> {
        if (entry.section.getParent() instanceof ViewGroup)
          ((ViewGroup) entry.section.getParent()).removeView(entry.section);
        if (status.getParent() instanceof ViewGroup) ((ViewGroup) status.getParent()).removeView(status);
        body.addView(status);
        renderConsoleRows();
      });
    }

    /**
     * Builds the balance reader's nested Page reflectively inside the surface body. It clicks the
     * reader's first child to start it and hides that child, then watches the reader's status text
     * to copy its authorisation state into balanceKnown and balanceEnabled.
     */
    void openBalance() {
      NativePhonePages.Glass.Surface surface =
          new NativePhonePages.Glass.Surface(activity, "余额读取", "");
      // Reset before opening, so the row falls back to the neutral label until the embedded page
      // reports a ready state.
      balanceKnown = false;
      // Embed the existing balance reader page and mirror its authorisation state.
      try {
        Class<?> controller =
            Class.forName("cn.ka587.xingling.NativeBalanceReader$Page");
        Constructor<?> constructor =
            controller.getDeclaredConstructor(
                Activity.class, NativeApiClient.class, LinearLayout.class);
        constructor.setAccessible(true);
        Object page = constructor.newInstance(activity, api, surface.body);
        LinearLayout embedded = (LinearLayout) field(page, "root");
        TextView open = (TextView) embedded.getChildAt(0);
        TextView result = (TextView) field(page, "status");
        TextWatcher updater =
            new TextWatcher() {
              public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
              // Each status text change reads flags and calls state.ready() again. Any reflection
              // failure marks the state unknown instead of keeping a stale value.
              public void onTextChanged(CharSequence value, int start, int before, int count) {
                try {
                  JSONObject flags = (JSONObject) field(page, "flags");
                  Object state = field(page, "state");
                  boolean ready = Boolean.TRUE.equals(
                      state.getClass().getMethod("ready").invoke(state));
                  balanceKnown = ready && flags != null;
                  if (balanceKnown) balanceEnabled = flags.optBoolean("enabled");
                } catch (Exception error) { balanceKnown = false; }
              }
              public void afterTextChanged(Editable value) {}
            };
        result.addTextChangedListener(updater);
        embedded.setBackground(null);
        embedded.setPadding(dp(2), 0, dp(2), 0);
        open.performClick();
        open.setVisibility(View.GONE);
        // The watcher is removed on dismiss so the closed page no longer updates these flags, and
        // the rows are re-rendered with the final state.
        surface.dialog.setOnDismissListener(dialog -> {
          result.removeTextChangedListener(updater);
          renderConsoleRows();
        });
      } catch (Exception error) {
        NativePhonePages.Glass.note(surface.body, "无法打开原有余额授权页，请返回后重试；未更改授权。");
      }
    }

    /**
     * Null checks let this run before every control exists. saveButton stays null when the header
     * restyle failed.
     */
    void setControlsEnabled(boolean enabled) {
      if (music != null) music.setEnabled(enabled);
      if (amap != null) amap.setEnabled(enabled);
      if (health != null) health.setEnabled(enabled);
      if (platform != null) platform.setEnabled(enabled);
      if (keywords != null) keywords.setEnabled(enabled);
      if (saveButton != null) saveButton.setEnabled(enabled);
    }

    /**
     * Writes the message to the status line and also shows it as a long toast.
     */
    void feedback(String message) {
      status.setText(message);
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Any id other than the four listed gets the last label.
     */
    String label(String provider) {
      if ("tencent".equals(provider)) return "QQ音乐";
      if ("netease".equals(provider)) return "网易云音乐";
      if ("kugou".equals(provider)) return "酷狗音乐";
      if ("kuwo".equals(provider)) return "酷我音乐";
      return "百度音乐";
    }

    /**
     * Reads a Switch field of the screen by name. A collected screen makes screen.get() null and
     * throws, which, like a missing field, falls into the catch.
     */
    boolean existing(String name) {
      try {
        return ((Switch) field(screen.get(), name)).isChecked();
      } catch (Exception ignored) {
        // A missing switch is treated as enabled.
        return true;
      }
    }

    void save() {
      save(null);
    }

    /**
     * Refuses while loading or saving. It collects keywords one per line, trimmed and without
     * blanks, and sends the provider only when the spinner position is in range. Image and video
     * flags are read from the screen's own switches. completion runs only after a fully confirmed
     * save.
     */
    void save(Runnable completion) {
      if (loading) {
        feedback("请等待读取成功后再保存");
        return;
      }
      if (saving) {
        feedback("正在保存，请稍候");
        return;
      }
      try {
        JSONObject payload = new JSONObject();
        JSONObject musicSettings = new JSONObject();
        musicSettings.put("enabled", music.isChecked());
        int selectedPlatform = platform.getSelectedItemPosition();
        if (selectedPlatform >= 0 && selectedPlatform < providers.size()) {
          musicSettings.put("provider", providers.get(selectedPlatform));
        }
        JSONArray selectedKeywords = new JSONArray();
        for (String value : keywords.getText().toString().split("\n")) {
          if (!value.trim().isEmpty()) selectedKeywords.put(value.trim());
        }
        musicSettings.put("keywords", selectedKeywords);
        payload.put("music", musicSettings);
        payload.put("amap", new JSONObject().put("enabled", amap.isChecked()));
        payload.put("health", new JSONObject().put("enabled", health.isChecked()));
        payload.put(
            "web_image",
            new JSONObject().put("enabled", existing("webImagePlugin")));
        payload.put(
            "video_vision",
            new JSONObject().put("enabled", existing("videoVisionPlugin")));
        // saving is set only after the payload is built, so a JSON failure cannot leave it stuck,
        // and the catch clears it too.
        saving = true;
        feedback("正在保存插件设置…");
        api.post(
            "/api/plugins/builtin",
            payload,
            response -> {
              saving = false;
              if (!response.isSuccessful()) {
                feedback(response.message("保存失败，请重试"));
                return;
              }
              // Confirm that the returned state matches each requested switch.
              for (String plugin : new String[] {"music", "amap", "health"}) {
                // A missing echoed object, or an enabled flag that differs from the request, is
                // reported as not applied, and completion is skipped.
                JSONObject saved = response.data.optJSONObject(plugin);
                JSONObject requested = payload.optJSONObject(plugin);
                if (saved == null || saved.optBoolean("enabled") != requested.optBoolean("enabled")) {
                  feedback("设置未生效，请检查管理员插件开关后重试");
                  return;
                }
              }
              setAmapFunctions(response.data.optJSONObject("amap"));
              feedback("全部插件设置已保存成功");
              if (completion != null) completion.run();
            });
      } catch (Exception error) {
        saving = false;
        feedback("设置无效，请检查关键词");
      }
    }

    boolean granted(String permission) {
      return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires the matching switch to be on, then saves first so the server has the plugin enabled
     * before any location or step data is posted.
     */
    void authorize(boolean continuous) {
      if (continuous && !health.isChecked()) {
        feedback("请先启用运动关怀");
        return;
      }
      if (!continuous && !amap.isChecked()) {
        feedback("请先启用高德地图与天气");
        return;
      }
      save(() -> requestAuthorization(continuous));
    }

    /**
     * Requests any missing permissions and returns, so the user must tap again once they are
     * granted. ACTIVITY_RECOGNITION is added only for step counting on API 29 and above. With
     * everything granted, it asks for a single location fix.
     */
    void requestAuthorization(boolean continuous) {
      ArrayList<String> permissions = new ArrayList<>();
      if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
      }
      if (!granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      }
      if (continuous && Build.VERSION.SDK_INT >= 29 && !granted(Manifest.permission.ACTIVITY_RECOGNITION)) {
        permissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
      }
      if (!permissions.isEmpty()) {
        activity.requestPermissions(
            permissions.toArray(new String[0]), 8642);
        status.setText("完成系统授权后，请再次点击授权按钮");
        return;
      }
      status.setText("正在获取位置…");
      LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
      // Removes the listener from an earlier attempt, so only the newest observer can deliver a
      // fix.
      if (locationManager != null && locationObserver != null) locationManager.removeUpdates(locationObserver);
      locationManager = manager;
      // Kept in an array so the listener and the timeout share one mutable flag. Whichever runs
      // first wins, and the other does nothing.
      boolean[] settled = new boolean[] {false};
      LocationListener observer =
          new LocationListener() {
            public void onLocationChanged(Location result) {
              if (settled[0]) return;
              settled[0] = true;
              manager.removeUpdates(this);
              location = result;
              uploadLocation(continuous);
            }

            public void onProviderDisabled(String provider) {}

            public void onProviderEnabled(String provider) {}

            public void onStatusChanged(String provider, int status, Bundle extras) {}
          };
      locationObserver = observer;
      try {
        boolean requested = false;
        // Both providers may be registered, and the first fix from either settles the request.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
          if (manager.isProviderEnabled(provider)) {
            manager.requestLocationUpdates(provider, 0, 0, observer, Looper.getMainLooper());
            requested = true;
          }
        }
        if (!requested) {
          status.setText("请开启手机定位服务");
          return;
        }
        handler.postDelayed(
            () -> {
              // The timeout acts only if no fix arrived and this observer is still current. A
              // newer attempt replaces locationObserver, so an old timeout cannot cancel it.
              if (!settled[0] && locationObserver == observer) {
                settled[0] = true;
                manager.removeUpdates(observer);
                status.setText("定位超时，请在信号较好的位置重试");
              }
            },
            20000);
      } catch (SecurityException error) {
        status.setText("定位授权未完成");
      }
    }

    /**
     * With continuous set, it starts the step sensor and posts nothing here, because each health
     * report carries the coordinates. Otherwise it posts the fix once with consent.
     */
    void uploadLocation(boolean continuous) {
      try {
        JSONObject body =
            new JSONObject()
                .put("consent", true)
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude());
        if (continuous) {
          startSensor();
          return;
        }
        api.post(
            "/api/plugins/builtin/location",
            body,
            response ->
                status.setText(response.isSuccessful() ? "位置已授权，可询问城市、天气和路线" : response.message("定位上传失败")));
      } catch (Exception error) {
        status.setText("位置信息无效");
      }
    }

    /**
     * TYPE_STEP_COUNTER reports a running total rather than per-event steps, so the first reading
     * becomes the baseline. stopSensor runs first so only one listener is ever registered.
     */
    void startSensor() {
      stopSensor();
      sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
      Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
      if (sensor == null) {
        status.setText("这台手机没有可用计步器，不能记录步数");
        return;
      }
      sampled = false;
      count = 0;
      float[] base = new float[] {-1};
      String[] day = new String[] {""};
      // Captured by the report loop. Any later startSensor or stopSensor changes generation and
      // ends this loop.
      final long token = ++generation;
      listener =
          new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}

            public void onSensorChanged(SensorEvent event) {
              float reading = event.values[0];
              // Formats the date with the default time zone and Locale.US, so a baseline reset
              // happens at local midnight and the digits stay ASCII.
              String today = new java.text.SimpleDateFormat(
                      "yyyy-MM-dd", java.util.Locale.US)
                  .format(new java.util.Date());
              // The first reading after enabling is the baseline; a new day or a
              // lower reading resets it.
              if (base[0] < 0 || !today.equals(day[0]) || reading < base[0]) {
                base[0] = reading;
                day[0] = today;
              }
              sampled = true;
              // The count is the reading minus the baseline, floored at zero. For example,
              // readings of 5000 and then 5230 give 0 and then 230 steps.
              count = Math.max(0, (int) (reading - base[0]));
              status.setText("本次开启后已记录 " + count + " 步");
            }
          };
      // If registration fails, the report loop is never posted.
      if (!sensors.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
        status.setText("计步器启动失败");
        return;
      }
      // Until the first sample, checks every second. After that it posts a report every 60
      // seconds, and it stops when the token is stale, the activity is finishing or destroyed, or
      // the health switch is off.
      Runnable report =
          new Runnable() {
            public void run() {
              if (token != generation) return;
              if (activity.isDestroyed() || activity.isFinishing() || !health.isChecked()) {
                stopSensor();
                return;
              }
              if (!sampled) {
                handler.postDelayed(this, 1000);
                return;
              }
              try {
                JSONObject samples =
                    new JSONObject()
                        .put("consent", true)
                        .put("steps", count)
                        .put("source", "android_step_counter")
                        .put("coverage", "since_enabled")
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude());
                api.post(
                    "/api/plugins/builtin/health",
                    samples,
                    response -> {
                      // A rejected upload stops the sensor. stopSensor bumps generation, so the
                      // next scheduled run returns at once.
                      if (!response.isSuccessful()) {
                        stopSensor();
                        status.setText(response.message("运动上传失败，请先保存开关"));
                      }
                    });
              } catch (Exception error) {
                stopSensor();
              }
              // Scheduled even after a failure. The token check at the top of the next run then
              // ends the loop.
              handler.postDelayed(this, 60000);
            }
          };
      handler.post(report);
    }

    void stopSensor() {
      // Bumping the generation stops any queued report callback.
      generation++;
      // listener is cleared so a later stop does not unregister the same object twice.
      if (sensors != null && listener != null) sensors.unregisterListener(listener);
      listener = null;
    }

    /**
     * Stops the sensor, drops every handler callback, including the location timeout and the
     * report loop, and removes location updates. A SecurityException from revoked permission is
     * ignored.
     */
    void dispose() {
      stopSensor();
      handler.removeCallbacksAndMessages(null);
      if (locationManager != null && locationObserver != null) {
        try {
          locationManager.removeUpdates(locationObserver);
        } catch (SecurityException ignored) {
        }
      }
      locationObserver = null;
    }

    /**
     * One console row. group is 0 or 1 and chooses the accordion group. section is null for
     * entries whose page is opened elsewhere, and toggle is set only for the cards built in load.
     */
    final class PluginEntry {
      final String title;
      final String hint;
      final String field;
      final int tone;
      final int group;
      final View section;
      final Switch toggle;

      PluginEntry(String title, String hint, String field, int tone, int group,
          View section, Switch toggle) {
        this.title = title;
        this.hint = hint;
        this.field = field;
        this.tone = tone;
        this.group = group;
        this.section = section;
        this.toggle = toggle;
      }

      /**
       * Checks special fields first, then a toggle, and finally the screen's switch named by
       * field. Because existing() returns true when the switch is absent, a non-empty field
       * without a matching switch counts as on.
       */
      boolean on() {
        if ("screen_companion".equals(field)) return NativeScreenCompanion.isActive();
        if ("computer".equals(field)) return false;
        if ("balance".equals(field)) return balanceKnown && balanceEnabled;
        if ("phone".equals(field)) return phoneEnabled;
        if (toggle != null) return toggle.isChecked();
        return !field.isEmpty() && existing(field);
      }
    }
  }
}
