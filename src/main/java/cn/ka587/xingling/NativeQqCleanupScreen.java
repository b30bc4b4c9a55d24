/*
 * Builds a full-screen native dialog for cleaning up QQ page records. It offers shared
 * private/group scope checkboxes, a one-off "clear now" action behind a confirmation, and an
 * automatic schedule with either a day-based or a count-based retention rule. Every widget change
 * funnels into update(), which derives each control's enabled state and visibility from the busy,
 * countMode, countSupported and checkbox flags. Server work goes through the Transport with the
 * actions "history_cleanup_run_now" and "history_cleanup_save". While a request is outstanding,
 * busy blocks clicks and leaving, and replies arriving after the dialog or its anchor has gone are
 * ignored.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Native cleanup-rule and explicit immediate-clearing controls. */
public final class NativeQqCleanupScreen {
  /**
   * Receives the JSON reply to a Transport request; the callbacks here read only its success
   * fields and leave error reporting to failed().
   */
  interface Response { void accept(JSONObject result); }
  interface Transport { void send(String action, JSONObject parameters, Response callback); }

  private final Context context;
  private final View anchor;
  private final Transport transport;
  /**
   * Theme colours are resolved once at construction, so the dialog keeps them even if the theme
   * changes while it is open.
   */
  private final int bg, fg, muted, accent;
  /**
   * Holds every widget made by button(), scope() and number(), plus the automatic switch, so
   * update() can enable or disable them together while busy.
   */
  private final List<View> controls = new ArrayList<>();
  private Dialog dialog, confirmation;
  private CheckBox privateScope, groupScope;
  private EditText days, count, interval;
  private Switch automatic;
  private android.widget.Button countTab;
  private android.widget.Button daysTab;
  private Button clear, save;
  private LinearLayout daysRow, countRow, autoBody;
  private TextView feedback, scopeHint, schedule;
  /**
   * countMode is the retention tab currently chosen on screen and may differ from the saved mode;
   * countSupported comes from settings and defaults to false when absent.
   */
  private boolean countMode, countSupported, busy;

  /**
   * Builds and shows the dialog right away; settings supplies the initial values, and a missing
   * "mode" falls back to day-based retention.
   */
  NativeQqCleanupScreen(Context context, View anchor, JSONObject settings, Transport transport) {
    this.context=context; this.anchor=anchor; this.transport=transport;
    bg=NativeQqGroupManagement.background(); fg=NativeQqGroupManagement.foreground("text",0xffeeeeee);
    muted=NativeQqGroupManagement.foreground("muted",0xff98a4b4);
    accent=NativeQqGroupManagement.foreground("accent",0xff07c160);
    countMode="count".equals(settings.optString("mode","days")); countSupported=settings.optBoolean("count_supported",false); build(settings);
  }

  /**
   * Converts dp to pixels with rounding; for example, at density 2.75, dp(16) gives round(44.0) =
   * 44.
   */
  private int dp(int value) { return Math.round(value*context.getResources().getDisplayMetrics().density); }
  private LinearLayout column() { LinearLayout l=new LinearLayout(context); l.setOrientation(LinearLayout.VERTICAL); return l; }
  private LinearLayout row(LinearLayout parent) { LinearLayout l=new LinearLayout(context); l.setGravity(Gravity.CENTER_VERTICAL); parent.addView(l,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return l; }
  private TextView text(LinearLayout parent,String value,int size,boolean quiet){TextView t=new TextView(context);t.setText(value);t.setTextSize(size);t.setTextColor(quiet?muted:fg);t.setPadding(0,dp(5),0,dp(5));parent.addView(t,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return t;}
  private LinearLayout card(LinearLayout parent){LinearLayout l=column();l.setPadding(dp(16),dp(12),dp(16),dp(14));GradientDrawable g=new GradientDrawable();g.setCornerRadius(dp(20));g.setColor(NativeQqPalette.blend(fg,bg,.035f));g.setStroke(dp(1),NativeQqPalette.blend(fg,bg,.09f));l.setBackground(g);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.bottomMargin=dp(14);parent.addView(l,p);return l;}
  /**
   * Every button made here is registered in controls, and its click is dropped while busy, so a
   * request cannot be fired twice.
   */
  private android.widget.Button button(LinearLayout parent,String value,Runnable action,boolean primary){android.widget.Button b=new android.widget.Button(context);b.setText(value);b.setAllCaps(false);b.setTextSize(14);b.setMinHeight(dp(48));NativeQqGlass.apply(b,primary);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(50));p.topMargin=dp(6);parent.addView(b,p);controls.add(b);b.setOnClickListener(view->{if(busy)return;view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);action.run();});return b;}
  private ColorStateList tint(){return new ColorStateList(new int[][]{{android.R.attr.state_checked},{}},new int[]{accent,muted});}
  /**
   * Each checkbox takes equal weight in its row, so the private and group options split the width
   * evenly.
   */
  private CheckBox scope(LinearLayout parent,String value,boolean checked){CheckBox b=new CheckBox(context);b.setText(value);b.setTextColor(fg);b.setTextSize(14);b.setMinHeight(dp(56));b.setButtonTintList(tint());b.setChecked(checked);parent.addView(b,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));controls.add(b);return b;}
  /**
   * Pre-fills the field with the numeric value and puts a muted unit label after it; the
   * number-only input type does not enforce range, which read() checks at save time.
   */
  private EditText number(LinearLayout parent,int value,String unit){EditText e=new EditText(context);e.setText(String.valueOf(value));e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setSingleLine(true);e.setTextColor(fg);e.setTextSize(16);e.setGravity(Gravity.CENTER);e.setSelectAllOnFocus(true);e.setPadding(dp(6),0,dp(6),0);GradientDrawable field=new GradientDrawable();field.setColor(bg);field.setCornerRadius(dp(12));field.setStroke(dp(1),NativeQqPalette.blend(fg,bg,.18f));e.setBackgroundTintList(null);e.setBackground(field);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(80),dp(50));p.leftMargin=dp(8);p.rightMargin=dp(8);parent.addView(e,p);text(parent,unit,14,true).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));controls.add(e);return e;}
  private void label(LinearLayout parent,String value){TextView t=text(parent,value,14,true);t.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));}

  /**
   * The dialog theme follows whether the background is dark, so system widgets match the palette
   * colours.
   */
  private void build(JSONObject settings){dialog=new Dialog(context,NativeQqPalette.dark(bg)?android.R.style.Theme_DeviceDefault_NoActionBar:android.R.style.Theme_DeviceDefault_Light_NoActionBar);LinearLayout root=column();root.setBackgroundColor(bg);LinearLayout header=row(root);header.setPadding(dp(8),0,dp(16),0);android.widget.Button back=button(header,"‹",this::leave,false);back.setTextSize(28);back.setContentDescription("返回QQ机器人");back.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(56)));TextView title=text(header,"记录清理",21,false);title.setTypeface(null,Typeface.BOLD);title.setPadding(dp(12),0,0,0);ScrollView scroll=new ScrollView(context);scroll.setFillViewport(true);LinearLayout content=column();content.setPadding(dp(16),dp(8),dp(16),dp(10));scroll.addView(content);root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));LinearLayout notice=card(content);text(notice,"ⓘ  仅清理 QQ 页面展示记录",15,false);text(notice,"不删除角色聊天、长期记忆或主人记忆。已清理的页面记录不会因更改规则而恢复。",12,true);LinearLayout range=card(content);text(range,"清理范围",18,false);text(range,"手动和自动清理共用此范围，仅作用于当前机器人。",12,true);LinearLayout scopes=row(range);privateScope=scope(scopes,"私聊",settings.optBoolean("include_private",true));groupScope=scope(scopes,"群聊",settings.optBoolean("include_group",true));scopeHint=text(range,"",12,true);

    LinearLayout immediate=card(content);text(immediate,"立即清理",18,false);text(immediate,"手动执行一次，按已保存的私聊/群聊范围与保留条数清理；不改变自动计划。",12,true);clear=button(immediate,"立即清理一次",this::confirmClear,false);clear.setTextColor(NativeQqPalette.readable(0xffe76e77,bg));clear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(50)));

    LinearLayout auto=card(content);LinearLayout auto_title=row(auto);text(auto_title,"自动清理",18,false).setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));automatic=new Switch(context);automatic.setText("启用");automatic.setTextColor(muted);automatic.setTextSize(12);automatic.setChecked(settings.optBoolean("enabled",true));automatic.setMinHeight(dp(48));automatic.setThumbTintList(tint());auto_title.addView(automatic);controls.add(automatic);text(auto,"默认每7天在随机时段执行一次，用户可调整周期与保留条数。保存不会立即清理。",12,true);autoBody=column();auto.addView(autoBody);LinearLayout every=row(autoBody);label(every,"执行间隔");interval=number(every,settings.optInt("interval_days",7),"天");interval.setContentDescription("自动清理执行间隔，1至365天");
    LinearLayout modeRow=row(autoBody);daysTab=button(modeRow,"按天数",()->{countMode=false;update();},true);daysTab.setLayoutParams(new LinearLayout.LayoutParams(0,dp(48),1));countTab=button(modeRow,"按条数",()->{countMode=true;update();},false);countTab.setLayoutParams(new LinearLayout.LayoutParams(0,dp(48),1));
    // The stored retention days are capped at 365 but not raised, so 400 shows as 365, while 0
    // shows as is and is rejected later by read().
    daysRow=row(autoBody);label(daysRow,"保留最近");days=number(daysRow,Math.min(365,settings.optInt("retention_days",7)),"天");days.setContentDescription("保留最近天数，1至365天");countRow=row(autoBody);label(countRow,"合计保留");count=number(countRow,settings.optInt("retention_count",1000),"条");count.setContentDescription("合计保留条数，100至10000条");text(autoBody,"按条数：全部勾选范围合计保留最新N条，不是每个群各N条。",12,true);
    // Without count support the user is told up front; update() also disables the count tab and
    // the save and clear buttons that would depend on it.
    if (!countSupported) text(autoBody,"当前节点暂不支持按条数自动/立即清理；保存或执行会被拒绝，不会显示假成功。",12,true);schedule=text(auto,"",12,true);updateSchedule(settings);

    feedback=text(content,"",13,true);feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);LinearLayout bottom=column();bottom.setPadding(dp(16),dp(6),dp(16),dp(10));bottom.setBackgroundColor(bg);root.addView(bottom,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));save=button(bottom,"保存设置",this::save,true);
    // Any scope or switch change reruns update(), so the hint, the button states and the
    // auto-section visibility stay consistent.
    privateScope.setOnCheckedChangeListener((b,c)->update());groupScope.setOnCheckedChangeListener((b,c)->update());automatic.setOnCheckedChangeListener((b,c)->update());
    // Tying the dialog to the anchor's attachment dismisses it when the host view goes away. The
    // dismiss listener closes any open confirmation and unregisters itself, so the anchor keeps no
    // reference to this screen. Because the window fills the screen, root is padded with the
    // system-bar insets so nothing sits under the status or navigation bars.
    View.OnAttachStateChangeListener detach=new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){dialog.dismiss();}};anchor.addOnAttachStateChangeListener(detach);dialog.setOnDismissListener(d->{if(confirmation!=null)confirmation.dismiss();anchor.removeOnAttachStateChangeListener(detach);});dialog.setContentView(root);dialog.show();Window w=dialog.getWindow();w.setLayout(-1,-1);w.setStatusBarColor(bg);w.setNavigationBarColor(bg);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);w.getDecorView().setSystemUiVisibility(NativeQqPalette.dark(bg)?0:View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);root.setOnApplyWindowInsetsListener((view,insets)->{root.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets.consumeSystemWindowInsets();});root.requestApplyInsets();update();}
  /**
   * Closing is refused while a request is pending, so a reply is never left without a visible
   * screen to report to.
   */
  private void leave(){if(!busy)dialog.dismiss();else Toast.makeText(context,"操作正在确认，请稍候",Toast.LENGTH_SHORT).show();}
  /**
   * True only while the dialog is showing and the anchor is still attached; callbacks test this
   * before touching any view.
   */
  private boolean active(){return dialog!=null&&dialog.isShowing()&&anchor.isAttachedToWindow();}
  /**
   * Used only after update() has checked that at least one box is ticked, so the last branch means
   * only the group box is ticked.
   */
  private String selected(){return privateScope.isChecked()?(groupScope.isChecked()?"私聊 + 群聊":"私聊"):"群聊";}
  /**
   * Save needs at least one scope and is blocked only when automatic cleanup is on in count mode
   * without support; when auto is off, the count mode is saved but never run. The count tab stays
   * enabled while count mode is already selected, even without support, so the state stays
   * reachable; the days tab is the way back out.
   */
  private void update(){boolean any=privateScope.isChecked()||groupScope.isChecked();for(View v:controls)v.setEnabled(!busy);scopeHint.setText(any?"当前范围："+selected()+" · 全部对应会话":"至少选择一种会话类型");save.setEnabled(!busy&&any&&(!automatic.isChecked()||!countMode||countSupported));clear.setEnabled(!busy&&any&&(!countMode||countSupported));countTab.setEnabled(!busy&&(countSupported||countMode));daysRow.setVisibility(countMode?View.GONE:View.VISIBLE);countRow.setVisibility(countMode?View.VISIBLE:View.GONE);autoBody.setVisibility(automatic.isChecked()?View.VISIBLE:View.GONE);NativeQqGlass.apply(daysTab,!countMode);NativeQqGlass.apply(countTab,countMode);}
  /**
   * Returns the trimmed integer when it lies within [min, max] inclusive; otherwise marks the
   * field with an error, focuses it and returns -1. Every min used is at least 1, so -1 never
   * collides with a valid value. For example, "0" for days with range 1–365 yields -1.
   */
  private int read(EditText e,int min,int max){try{int v=Integer.parseInt(e.getText().toString().trim());if(v>=min&&v<=max)return v;}catch(NumberFormatException ignored){}e.setError("请输入"+min+"–"+max+"的整数");e.requestFocus();return-1;}
  private JSONObject scopePayload()throws JSONException{return new JSONObject().put("include_private",privateScope.isChecked()).put("include_group",groupScope.isChecked());}
  /**
   * The request carries an empty parameter object, so neither the on-screen scope nor the
   * retention values are sent; the dialog text asks the user to save first. The confirm handler
   * checks active and busy again, because the screen may have changed since the confirmation
   * opened. A reply without "cleanup_result" is routed to failed(). A count-mode result reports
   * its hidden and retained totals, while a days-mode result gives a summary only.
   */
  private void confirmClear(){JSONObject range=new JSONObject();confirmation=NativeQqGroupManagement.themedDialog(context).setTitle("立即清理一次").setMessage("立即按当前已保存的私聊/群聊范围和保留规则执行；如刚修改设置，请先保存。页面隐藏不可撤销；角色聊天、长期记忆和主人记忆不会删除。").setNegativeButton("取消",null).setPositiveButton("确认清理",(d,w)->{if(!active()||busy)return;busy=true;feedback.setText("正在清理所选范围…");update();transport.send("history_cleanup_run_now",range,response->{if(!active())return;busy=false;JSONObject result=response.optJSONObject("cleanup_result");if(result==null){failed("服务器未返回清理结果，请刷新核对");return;}if("count".equals(result.optString("mode")))feedback.setText("清理已完成：隐藏 "+result.optInt("hidden_count")+" 条，保留 "+result.optInt("retained_count")+" 条。角色聊天与记忆未删除。");else feedback.setText("清理已完成：已按保留天数隐藏所选范围内的旧页面记录。角色聊天与记忆未删除。");update();});}).create();confirmation.setOnShowListener(d->NativeQqGlass.dialog((AlertDialog)confirmation));confirmation.show();}
  /**
   * All three fields are read before checking, so each invalid one gets its own error mark, and
   * focus ends on the last invalid field. The schedule text is refreshed only when the reply
   * includes a "cleanup" object; otherwise the old times stay on screen.
   */
  private void save(){int d=read(days,1,365),c=read(count,100,10000),h=read(interval,1,365);if(d<0||c<0||h<0)return;JSONObject data;try{data=scopePayload().put("enabled",automatic.isChecked()).put("interval_days",h).put("retention_days",d).put("retention_count",c).put("mode",countMode?"count":"days");}catch(JSONException e){failed("参数无效");return;}busy=true;feedback.setText("正在保存设置…");update();transport.send("history_cleanup_save",data,result->{if(!active())return;busy=false;JSONObject cleanup=result.optJSONObject("cleanup");if(cleanup!=null)updateSchedule(cleanup);feedback.setText("设置已保存；本次未执行清理。");update();});}
  /**
   * Takes Unix seconds and multiplies by 1000 for Date, so 60 becomes 60000 ms. Zero or a negative
   * value, including the 0 that optLong returns for a missing key, reads as never run.
   */
  private String time(long seconds){return seconds>0?DateFormat.format("MM-dd HH:mm",new Date(seconds*1000)).toString():"尚未执行";}
  /**
   * When automatic cleanup is off, the next run shows as closed whatever next_run_at holds; the
   * last run is always shown.
   */
  private void updateSchedule(JSONObject settings){schedule.setText("下次执行  "+(settings.optBoolean("enabled",true)?time(settings.optLong("next_run_at")):"已关闭")+"\n上次执行  "+time(settings.optLong("last_run_at")));}
  /**
   * Entry point for reporting a failed request; it clears busy and re-enables the controls only
   * while the screen is still active, and does nothing after it has closed.
   */
  void failed(String reason){if(active()){busy=false;feedback.setText(reason+"；未确认的写入不会自动重试。");update();}}
}
