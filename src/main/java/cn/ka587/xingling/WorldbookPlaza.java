/*
 * Builds a paged world-book plaza inside a NativeStoryWorld.Screen. mount swaps the screen's
 * scroll view for a ListView, and the header of that list holds a carousel, tab, filter and search
 * tools, and a status line. Book pages come from /api/story-worlds into books, with seen removing
 * repeats. Recommendations come from PICKS into picks, and fillFeatured shuffles them into at most
 * eight carousel cards. A callback is dropped when the screen stamp, epoch or session key has
 * changed. Cover runs bitmap loads on a shared pool and guards them with its own request counter.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldbookPlaza {
/**
 * Fetched by fetchPicks only while the plaza is unfiltered and in recommend mode, and only until
 * one response succeeds.
 */
private static final String PICKS =
"/api/story-worlds/recommendations";
/**
 * Static, so every Plaza and every Cover share these three threads; at most three cover bitmaps
 * load at once.
 */
private static final ExecutorService COVERS =
Executors.newFixedThreadPool(3);

private WorldbookPlaza(){}

/**
 * Builds nothing and returns false when the screen is bound to one persona or its source is not
 * "all"; the screen is left as it was.
 */
static boolean mount(NativeStoryWorld.Screen screen){
if(screen.onlyPersona!=null||!"all".equals(screen.source))return false;
new Plaza(screen).show();
return true;
}

/**
 * For persona-bound screens this hands off to plazaBindingDock. Otherwise it adds the tools button
 * with no Plaza, so the retry item never shows and no scroll position is saved.
 */
static void shelfTools(NativeStoryWorld.Screen screen){
if(screen.onlyPersona!=null){
screen.plazaBindingDock();
return;
}
CreatorTheme theme=new CreatorTheme();
safeBars(screen,theme);
addTools(screen,theme,null);
}

private static void addTools(
final NativeStoryWorld.Screen screen,
CreatorTheme theme,
final Plaza plaza){
// Captured now so that clicks reaching an old menu after the screen has been rebuilt, which gives
// it a new stamp, are ignored.
final int stamp=screen.stamp;
final Button button=control(
screen.a,theme,"书库工具");
screen.bar.addView(
button,new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.WRAP_CONTENT,
ViewGroup.LayoutParams.WRAP_CONTENT));
button.setOnClickListener(v->{
if(!screen.current(stamp)||screen.busy)return;
PopupMenu menu=new PopupMenu(
screen.a,button,Gravity.END);
// Read when the menu opens. In "personal", item 1 goes back to "all" and item 4 (layout toggle) is
// offered. Otherwise item 1 switches to "personal".
boolean browse="personal".equals(screen.source);
menu.getMenu().add(
0,1,0,browse?"返回世界书广场":"我的创作");
menu.getMenu().add(0,2,1,"新建世界书");
menu.getMenu().add(0,3,2,"导入 JSON");
if(browse)menu.getMenu().add(
0,4,3,screen.grid?"使用列表布局":"使用封面布局");
if(plaza!=null&&plaza.failed)menu.getMenu().add(
0,5,4,"重试加载");
menu.setOnMenuItemClickListener(item->{
if(!screen.current(stamp)||screen.busy)return false;
// Saves the list position before any action, so a later show() can restore it with
// setSelectionFromTop.
if(plaza!=null)plaza.remember();
switch(item.getItemId()){
case 1:
screen.source=browse?"all":"personal";
screen.plazaResetLibrary();
return true;
case 2:
screen.plazaAuthor();
return true;
case 3:
screen.plazaChooseDocument();
return true;
case 4:
// The layout choice is stored under the "grid" preference before library() redraws with it.
screen.grid=!screen.grid;
screen.prefs.edit()
.putBoolean("grid",screen.grid)
.apply();
screen.library();
return true;
case 5:
if(plaza!=null)plaza.retry();
return true;
default:return false;
}
});
menu.show();
});
}

/**
 * Paints both system bars in the theme base colour and draws edge to edge. The appearance mask
 * covers both light-bar flags, so a dark theme clears them rather than leaving them as they were.
 */
private static void safeBars(
NativeStoryWorld.Screen screen,
CreatorTheme theme){
screen.window.setBackgroundColor(theme.base);
Window window=screen.dialog.getWindow();
if(window==null)return;
window.addFlags(
WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
window.setStatusBarColor(theme.base);
window.setNavigationBarColor(theme.base);
window.setDecorFitsSystemWindows(false);
WindowInsetsController bars=
window.getInsetsController();
if(bars!=null)bars.setSystemBarsAppearance(
theme.light?
WindowInsetsController.
APPEARANCE_LIGHT_STATUS_BARS|
WindowInsetsController.
APPEARANCE_LIGHT_NAVIGATION_BARS:0,
WindowInsetsController.
APPEARANCE_LIGHT_STATUS_BARS|
WindowInsetsController.
APPEARANCE_LIGHT_NAVIGATION_BARS);
// Pads the window by the system bars and cutout. The bottom uses the larger of bar and keyboard
// height, so the keyboard lifts the content. Example: a 48px bar with an 800px keyboard gives
// bottom padding 800.
screen.window.setOnApplyWindowInsetsListener((v,insets)->{
Insets cutout=
insets.getInsetsIgnoringVisibility(
WindowInsets.Type.systemBars()|
WindowInsets.Type.displayCutout());
int ime=insets.getInsets(
WindowInsets.Type.ime()).bottom;
int bottom=Math.max(cutout.bottom,ime);
// setPadding is skipped when nothing changed, which avoids an extra layout pass on every inset
// dispatch.
if(v.getPaddingTop()!=cutout.top||
v.getPaddingBottom()!=bottom||
v.getPaddingLeft()!=cutout.left||
v.getPaddingRight()!=cutout.right)
v.setPadding(
cutout.left,cutout.top,
cutout.right,bottom);
return insets;
});
// Asks for a fresh inset dispatch so the listener runs at once instead of waiting for the next
// change.
screen.window.requestApplyInsets();
}

private static Button control(
Context context,
CreatorTheme theme,
String text){
Button button=new Button(context);
button.setText(text);
button.setAllCaps(false);
button.setTextSize(14f);
button.setTextColor(theme.ink);
// TextView's setMinHeight/setMinWidth and View's setMinimumHeight/setMinimumWidth are separate
// limits, so both are set to keep a 48dp touch target.
button.setMinHeight(WorldbookNativeUi.dp(context,48));
button.setMinimumHeight(WorldbookNativeUi.dp(context,48));
button.setMinWidth(WorldbookNativeUi.dp(context,48));
button.setMinimumWidth(WorldbookNativeUi.dp(context,48));
button.setStateListAnimator(null);
WorldbookNativeUi.pad(button,12,3);
controlSurface(button,theme,false);
return button;
}

/**
 * A focused view gets the stroke gradient and any other state gets the fill. When selected, the
 * fill is theme.selected. The ripple is masked to the same 18dp rounded shape.
 */
private static void controlSurface(
View view,
CreatorTheme theme,
boolean selected){
Context context=view.getContext();
int glassAlpha=
CreatorTheme.alpha(theme.ink,48);
GradientDrawable fill=selected
?theme.selected(context,18)
:CreatorGlass.gradient(
context,
theme.strong,
theme.glass,
18,
glassAlpha);
GradientDrawable stroke=
CreatorGlass.gradient(
context,
theme.selectedTop,
theme.selectedBottom,
18,
theme.ink);
StateListDrawable states=
new StateListDrawable();
states.addState(
new int[]{
android.R.attr.state_focused},
stroke);
// StateListDrawable uses the first state that matches, so this catch-all must be added after the
// focused state.
states.addState(new int[0],fill);
view.setBackgroundTintList(null);
view.setBackground(new RippleDrawable(
ColorStateList.valueOf(
CreatorTheme.alpha(theme.ink,40)),
states,
WorldbookNativeUi.shape(
context,-1,0,18)));
}

private static String bookId(JSONObject book){
return WorldbookNativeUi.getText(book,"id");
}

/**
 * The "pick:" prefix is set only by fetchPicks, so this tells recommended entries apart from
 * library books.
 */
private static boolean isPick(JSONObject book){
return book!=null&&
book.optString("carousel_key").startsWith("pick:");
}

private static boolean hasCast(JSONObject book){
return WorldbookNativeUi.list(book,"cast")
.length()>0;
}

/**
 * Uses cover_url only if it is a relative path under /api/story-worlds/ with no scheme, authority,
 * "..", or backslash. Otherwise it builds the path from the id and a positive version: id "abc"
 * with version 3 gives "/api/story-worlds/cover/abc/3". Anything else gives "", and Cover then
 * loads nothing.
 */
private static String coverPath(JSONObject book){
String direct=WorldbookNativeUi.getText(
book,"cover_url");
Uri uri=Uri.parse(direct);
String path=uri.getPath();
if(path!=null&&
path.startsWith("/api/story-worlds/")&&
uri.getAuthority()==null&&
uri.getScheme()==null&&
!path.contains("..")&&
!direct.contains("\\"))return direct;
int version=book.optInt("version");
String id=bookId(book);
return version>0&&
id.matches("[a-z0-9][a-z0-9_-]{0,63}")
?"/api/story-worlds/cover/"+id+"/"+
version:"";
}

/**
 * Keeps feed state across repeated show() calls. plazaDetails is given show as its return path, so
 * books, featured and the saved position survive a trip to a book's details.
 */
static final class Plaza
implements AbsListView.OnScrollListener{
final NativeStoryWorld.Screen screen;
final Activity activity;
final NativeApiClient api;
/**
 * Fixed at construction. active() compares it with the current key, so a session change stops
 * every pending callback.
 */
final String session;
final CreatorTheme theme=new CreatorTheme();
final int columns;
final int coverHeight;

final ArrayList<JSONObject> books=new ArrayList<>();
final HashSet<String> seen=new HashSet<>();
final ArrayList<JSONObject> featured=
new ArrayList<>();
final ArrayList<JSONObject> picks=
new ArrayList<>();
ListView list;
BaseAdapter adapter;
CreatorCardCarousel carousel;
TextView caption;
TextView status;
TextView heading;
Button retry;
Button filter;
Button search;
Button recommended;
Button all;
Button shuffle;
LinearLayout queryRow;
EditText input;
LinearLayout tools;
LinearLayout skeleton;
JSONArray tagOptions=new JSONArray();
int stamp;
int epoch;
int nextPage=1;
int emptyPages;
int total;
int index;
int offset;
boolean searching;
boolean loading;
boolean more=true;
boolean failed;
boolean picksLoaded;
boolean picksLoading;
boolean recommend=true;

Plaza(NativeStoryWorld.Screen screen){
this.screen=screen;
activity=screen.a;
api=screen.api;
session=api.worldbookSessionKey();
int width=activity.getResources()
.getConfiguration().screenWidthDp;
// Example: 400dp gives 2 columns. Then total = 400-36-10 = 354, and 354*3/4-10 = 255, which lies
// inside the [138,260] clamp.
columns=width>=660?3:width>=310?2:1;
// This local hides the field total, which holds the server's book count.
int total=width-36-10*(columns-1);
coverHeight=Math.min(
260,Math.max(138,total*3/(columns*2)-10));
}

boolean active(){
return screen.current(stamp)&&
session.equals(api.worldbookSessionKey());
}

/**
 * show() also serves as the rebuild after returning from details. It closes the screen if the
 * activity is gone or the session changed.
 */
void show(){
if(activity.isFinishing()||
activity.isDestroyed()||
!session.equals(api.worldbookSessionKey())){
screen.close();return;
}
screen.fresh("世界书广场",screen::close);
stamp=screen.stamp;
// A pick request started before fresh() fails the stamp check and returns before clearing
// picksLoading, so the flag is reset here or fetchPicks would stay blocked.
picksLoading=false;

safeBars(screen,theme);
screen.root.setBackground(theme.background(activity,true));
screen.bar.setBackgroundColor(Color.TRANSPARENT);
screen.bar.setMinimumHeight(WorldbookNativeUi.dp(activity,52));
addTools(screen,theme,this);
list=new ListView(activity);
list.setTag("worldbook-plaza-feed");
list.setDivider(null);
list.setDividerHeight(0);
list.setSelector(android.R.color.transparent);
list.setPadding(
WorldbookNativeUi.dp(activity,16),0,
WorldbookNativeUi.dp(activity,16),WorldbookNativeUi.dp(activity,12));
list.setItemsCanFocus(true);
list.setClipToPadding(false);
list.setVerticalScrollBarEnabled(false);

LinearLayout header=WorldbookNativeUi.col(activity);
header.setClipChildren(false);
// The carousel uses badge-bearing, full-bleed Covers and routes taps through open().
carousel=new CreatorCardCarousel(
activity,theme,object->{
Cover cover=new Cover(this,false);
cover.bind(object);
return cover;
},this::open,true);
carousel.setTag("worldbook-plaza-orbit");
WorldbookNativeUi.add(header,carousel,0);

tools=WorldbookNativeUi.col(activity);
WorldbookNativeUi.pad(tools,10,6);
tools.setBackground(theme.panel(activity,22));
LinearLayout tabRow=WorldbookNativeUi.row(activity);
tabRow.setGravity(Gravity.CENTER_VERTICAL);
recommended=control(activity,theme,"推荐");
all=control(activity,theme,"全部");
search=control(activity,theme,"搜索");
tabRow.addView(recommended,new LinearLayout.LayoutParams(
LinearLayout.LayoutParams.WRAP_CONTENT,
LinearLayout.LayoutParams.WRAP_CONTENT));
LinearLayout.LayoutParams allLp=
new LinearLayout.LayoutParams(
LinearLayout.LayoutParams.WRAP_CONTENT,
LinearLayout.LayoutParams.WRAP_CONTENT);
allLp.setMarginStart(WorldbookNativeUi.dp(activity,6));
tabRow.addView(all,allLp);
tabRow.addView(new View(activity),
new LinearLayout.LayoutParams(
0,1,1f));
tabRow.addView(search);
recommended.setOnClickListener(v->{
recommend=true;
fetchPicks();
paintMode();
});
all.setOnClickListener(v->{
recommend=false;
paintMode();
});
search.setOnClickListener(v->
toggleSearch(!searching,true));
WorldbookNativeUi.add(tools,tabRow,0);
View divider=new View(activity);
divider.setBackgroundColor(CreatorTheme.alpha(theme.ink,30));
LinearLayout.LayoutParams divLp=
new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.MATCH_PARENT,WorldbookNativeUi.dp(activity,1));
divLp.topMargin=WorldbookNativeUi.dp(activity,4);
divLp.bottomMargin=WorldbookNativeUi.dp(activity,4);
tools.addView(divider,divLp);
LinearLayout bar=WorldbookNativeUi.row(activity);
bar.setGravity(Gravity.CENTER_VERTICAL);
filter=control(activity,theme,"筛选");
filter.setOnClickListener(view->{
if(active())screen.plazaFilter(tagOptions);
});
bar.addView(filter);
caption=WorldbookNativeUi.text(
activity,"",13,theme.muted,false);
caption.setMaxLines(2);
caption.setEllipsize(
TextUtils.TruncateAt.END);
WorldbookNativeUi.pad(caption,8,0);
bar.addView(caption,new LinearLayout.LayoutParams(
0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
shuffle=control(activity,theme,"随机");
shuffle.setContentDescription("随机推荐世界书");
shuffle.setOnClickListener(v->{
if(!active())return;
recommend=true;
fetchPicks();
fillFeatured(true);
paintMode();
});
bar.addView(shuffle);
WorldbookNativeUi.add(tools,bar,0);

queryRow=WorldbookNativeUi.col(activity);
queryRow.setVisibility(View.GONE);
input=new EditText(activity);
input.setTag("worldbook-plaza-query");
input.setSingleLine(true);
input.setTextSize(16);
input.setTextColor(theme.ink);
input.setHintTextColor(theme.muted);
input.setHint("搜索书名、剧情、标签");
input.setFilters(new InputFilter[]{
new InputFilter.LengthFilter(80)});
input.setImeOptions(
EditorInfo.IME_ACTION_SEARCH|
EditorInfo.IME_FLAG_NO_EXTRACT_UI);
input.setMinimumHeight(WorldbookNativeUi.dp(activity,48));
controlSurface(input,theme,false);
WorldbookNativeUi.pad(input,12,3);
input.setOnEditorActionListener((view,actionId,event)->{
boolean enter=event!=null&&
event.getKeyCode()==KeyEvent.KEYCODE_ENTER&&
event.getAction()==KeyEvent.ACTION_DOWN;
if(actionId!=EditorInfo.IME_ACTION_SEARCH&&!enter)
return false;
submit();
return true;
});
WorldbookNativeUi.add(queryRow,input,2);
LinearLayout queryActions=WorldbookNativeUi.row(activity);
queryActions.setGravity(Gravity.END);
Button clear=control(activity,theme,"清除");
Button find=control(activity,theme,"查找");
clear.setOnClickListener(v->{
input.setText("");
submit();
});
find.setOnClickListener(v->submit());
queryActions.addView(clear);
LinearLayout.LayoutParams findLp=
new LinearLayout.LayoutParams(
ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
findLp.setMarginStart(WorldbookNativeUi.dp(activity,8));
queryActions.addView(find,findLp);
WorldbookNativeUi.add(queryRow,queryActions,5);
WorldbookNativeUi.add(tools,queryRow,4);
HomePlazaBrowseBar.mount(header,this);

heading=WorldbookNativeUi.text(
activity,"世界书卡片",17,theme.ink,true);
heading.setAccessibilityHeading(true);
WorldbookNativeUi.add(header,heading,15);
retry=control(activity,theme,"重新加载");
retry.setTag("worldbook-plaza-retry");
retry.setVisibility(View.GONE);
retry.setOnClickListener(v->retry());
WorldbookNativeUi.add(header,retry,7);
skeleton=WorldbookNativeUi.col(activity);
skeleton.setVisibility(View.GONE);
skeleton.setImportantForAccessibility(
View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
WorldbookNativeUi.add(header,skeleton,6);
list.addHeaderView(header,null,false);
status=WorldbookNativeUi.text(
activity,"",13,theme.muted,false);
status.setGravity(Gravity.CENTER);
WorldbookNativeUi.pad(status,4,14);
status.setAccessibilityLiveRegion(
View.ACCESSIBILITY_LIVE_REGION_POLITE);
list.addFooterView(status,null,false);
adapter=new BaseAdapter(){
@Override
public int getCount(){
// Row count is the ceiling of books/columns. Example: 7 books in 3 columns gives 3 rows, and the
// last row shows one card and two invisible slots.
return(books.size()+columns-1)/columns;
}
@Override
public Object getItem(int position){
return books.get(position*columns);
}
@Override
public long getItemId(int position){
return position;
}
@Override
public boolean areAllItemsEnabled(){
return false;
}
@Override
public boolean isEnabled(int position){
// Rows are never selectable; taps reach each card's own button.
return false;
}
@Override
public View getView(
int position,
View convert,
ViewGroup parent){
CardRow row=convert instanceof CardRow?
(CardRow)convert:new CardRow(Plaza.this);
row.bind(position);
return row;
}
};
list.setAdapter(adapter);
list.setOnScrollListener(this);
// The list takes the scroll view's place and weight-1 height in root. max guards the -1 returned
// when scroll is not a child.
int place=screen.root.indexOfChild(screen.scroll);
screen.root.removeView(screen.scroll);
screen.root.addView(
list,Math.max(0,place),
new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
// Reopens the search row without the keyboard when returning to a plaza that was searching or has
// a query.
if(searching||!screen.query.isEmpty())
toggleSearch(true,false);
carousel.bind(featured);
paintMode();
paintStatus();
fetchPicks();
if(index>0||offset!=0)
list.setSelectionFromTop(index,offset);
// Forces a load for an empty feed. When a scrolled position is being restored, it loads only if
// the list sits near its end.
if(!failed&&more&&(books.isEmpty()||
index>0))
loadIfNeeded(books.isEmpty());
}

void toggleSearch(boolean open,boolean keyboard){
searching=open;
HomePlazaBrowseBar.updateSearchVisibility(this);
queryRow.setVisibility(open?View.VISIBLE:View.GONE);
search.setText(open?"收起":"搜索");
if(open){
input.setText(screen.query);
input.setSelection(input.length());
}
// Showing the keyboard is posted so the focus request has settled, and it only happens if the
// plaza is still active and the input still has focus.
if(open&&keyboard){
input.requestFocus();
input.post(()->{
if(active()&&input.hasFocus()){
InputMethodManager imm=
(InputMethodManager)activity
.getSystemService(
Context.INPUT_METHOD_SERVICE);
if(imm!=null)imm.showSoftInput(
input,
InputMethodManager
.SHOW_IMPLICIT);
}
});
}else if(!open){
WorldbookNativeUi.hide(activity,input);
input.clearFocus();
}
paintMode();
}

void submit(){
if(!active())return;
WorldbookNativeUi.hide(activity,input);
input.clearFocus();
String next=
input.getText().toString().trim();
// An unchanged query is a no-op unless the last load failed, in which case submitting acts as a
// retry.
if(next.equals(screen.query)&&!failed)return;
screen.query=next;
/* 递增 epoch 使旧请求的回调失效。 */
epoch++;
// Clearing loading lets load() below start even though the old request is still outstanding; its
// response is dropped by the epoch check.
loading=false;
failed=false;
more=true;
nextPage=1;
emptyPages=0;
total=0;
books.clear();
seen.clear();
featured.clear();
carousel.bind(
featured);
adapter.notifyDataSetChanged();
list.setSelection(0);
// After reset the carousel is refilled only if the new query and tags are empty; fillFeatured
// returns early otherwise.
fetchPicks();
fillFeatured(false);
paintMode();
load();
}

boolean unfiltered(){
return screen.query.isEmpty()&&
screen.tags.isEmpty();
}

void fetchPicks(){
// Skipped while filtered, in "all" mode, while a request is in flight, or after a success. A
// failed response leaves picksLoaded false, so a later call tries again.
if(!active()||!unfiltered()||
!recommend||picksLoading||
picksLoaded)return;
int current=stamp;
picksLoading=true;
api.get(PICKS,response->{
// An early return here leaves picksLoading set; show() clears it.
if(!active()||current!=stamp)return;
picksLoading=false;
JSONArray source=
response.data.optJSONArray("items");
if(WorldbookNativeUi.good(response,source)){
picksLoaded=true;
HashSet<String> local=new HashSet<>();
// Keeps at most 24 entries, accepting only ids of 32 lowercase hex characters with no repeats in
// the response. Each kept entry is tagged with carousel_key "pick:<id>" so isPick recognises it.
for(int i=0;i<source.length()&&
picks.size()<24;i++){
JSONObject raw=source
.optJSONObject(i);
if(raw==null)continue;
String id=bookId(raw);
if(id.matches("[a-f0-9]{32}")&&
local.add(id)){
NativeStoryWorld.put(raw,"carousel_key","pick:"+id);
picks.add(raw);
}
}
}
// Refills the carousel when picks arrived or when it is still empty.
if(unfiltered()&&(!picks.isEmpty()||
featured.isEmpty()))fillFeatured(false);
paintMode();
});
}

/* 轮播由推荐打乱后填充，第二张尽量与首张在是否绑定角色上不同。 */
void fillFeatured(boolean again){
// Example: if the first shuffled pick has a cast, the first later pick without one is swapped into
// slot 1.
if(!unfiltered())return;
ArrayList<JSONObject> next=
new ArrayList<>(picks);
Collections.shuffle(next);
if(next.size()>1){
boolean firstBound=hasCast(next.get(0));
for(int i=1;i<next.size();i++)
if(hasCast(next.get(i))!=firstBound){
java.util.Collections.swap(
next,1,i);break;
}
}

/* 推荐不足八张时用已加载的内置世界书补齐。 */
if(next.size()<8){
// Collects book_id values of cast-free bundled picks. Bundled library books whose id is already
// present, or that repeat within books, are not added as spares.
HashSet<String> remote=new HashSet<>();
for(JSONObject book:picks)
if(!hasCast(book)&&"bundled".equals(
book.optString("source")))
remote.add(WorldbookNativeUi.getText(
book,"book_id"));
ArrayList<JSONObject> spares=
new ArrayList<>();
for(JSONObject book:books)
if("bundled".equals(
book.optString("source"))&&
remote.add(bookId(book)))spares.add(book);
Collections.shuffle(spares);
next.addAll(spares);
}
// On a shuffle press, if the new first card is the same object as the current first card, the
// first two are swapped. The JSONObject instances stay the same across calls, so reference
// equality works.
if(again&&next.size()>1&&!featured
.isEmpty()&&next.get(0)==featured.get(0))
java.util.Collections.swap(next,0,1);
featured.clear();
// Caps the carousel at eight cards, taking picks first, then spares.
for(JSONObject book:next){
if(featured.size()==8)break;
featured.add(book);
}
carousel.bind(featured);
}

void paintMode(){
boolean discovery=unfiltered();
// The carousel is hidden in "all" mode, while searching, and whenever a query or tag filter is
// set.
carousel.suppress(!recommend||
searching||!discovery);
recommended.setSelected(recommend);
all.setSelected(!recommend);
controlSurface(recommended,theme,recommend);
controlSurface(all,theme,!recommend);
shuffle.setVisibility(
discovery?View.VISIBLE:View.GONE);
// Shuffle is enabled only when there are at least two featured cards to reorder.
shuffle.setEnabled(featured.size()>1);
caption.setText(screen.tags.isEmpty()?
"不限标签":
android.text.TextUtils.join(
" · ",screen.tags));
heading.setText(total>0?
"世界书卡片  ·  "+total+" 本":
"世界书卡片");
HomePlazaBrowseBar.sync(this);
}

/**
 * The offset is measured from the list's top padding, which matches how setSelectionFromTop
 * applies it in show().
 */
void remember(){
index=list.getFirstVisiblePosition();
View first=list.getChildCount()==0?null:
list.getChildAt(0);
offset=first==null?0:
first.getTop()-list.getPaddingTop();
}

/**
 * Picks open through WorldbookRecommendations. Other books save the position, cancel paging, and
 * pass the card's on-screen rectangle, or null if it is not visible, with show as the way back.
 */
void open(JSONObject book,View origin){
if(!active()||screen.busy)return;
WorldbookNativeUi.hide(activity,input);
if(isPick(book)){
WorldbookRecommendations.plazaOpen(
origin,api,bookId(book));return;
}
remember();
Rect source=new Rect();
// The pending page is abandoned without advancing nextPage, so the page requested by show() on
// return is the same page.
loading=false;
/* 递增 epoch 使进行中的分页回调作废。 */
epoch++;
screen.plazaDetails(
book,!origin.getGlobalVisibleRect(source)?
null:source,this::show);
}

void paintStatus(){
boolean empty=books.isEmpty();
// The skeleton appears only while the first page loads; a failed or finished empty feed shows text
// instead.
boolean showSkeleton=empty&&loading;
if(showSkeleton&&
skeleton.getChildCount()==0)
NativeLoadingFeedback
.worldStart(skeleton);
if(!showSkeleton&&skeleton.getChildCount()!=0)
skeleton.removeAllViews();
skeleton.setVisibility(
showSkeleton?
View.VISIBLE:View.GONE);
// Precedence: loading, then failure (worded by whether any books exist), then an empty finished
// feed, then an exhausted feed, and otherwise no text.
String text=loading?"正在加载世界书…":
failed?(books.isEmpty()?
"暂时无法加载书库":
"后续世界书未能加载，可在顶部书库工具中重试"):
books.isEmpty()&&!more?
"没有匹配的世界书":
!more?"已浏览全部世界书":"";
status.setText(text);
status.setVisibility(text.isEmpty()?
View.GONE:View.VISIBLE);
retry.setVisibility(failed?
View.VISIBLE:View.GONE);
}

void retry(){
if(!active()||!failed)return;
failed=false;load();
}

/**
 * Posted so the list has laid out first, and ignored if show() has since built another list.
 * Unless forced, it loads only when the last visible position is within two of the count, which
 * includes header and footer.
 */
void loadIfNeeded(boolean force){
ListView view=list;
view.post(()->{
if(!active()||list!=view)return;
if(!force&&view.getLastVisiblePosition()<
view.getCount()-2)return;
load();
});
}

void load(){
// A failure blocks further pages until retry() or a changed submit() clears it.
if(loading||failed||!more||!active())return;
// generation and page tie the response to this exact request; any later epoch bump discards it.
int generation=++epoch;
int current=stamp;
int page=nextPage;
loading=true;
paintStatus();
Uri.Builder url=Uri.parse(
"/api/story-worlds")
.buildUpon()
.appendQueryParameter(
"page",Integer.toString(page))
.appendQueryParameter(
"source","all");
if(!screen.query.isEmpty())
url.appendQueryParameter(
"q",screen.query);
for(String tag:screen.tags)
url.appendQueryParameter("tag",tag);
api.get(url.build().toString(),response->{
if(!active()||current!=
stamp||generation!=epoch)return;
loading=false;
JSONArray source=
response.data.optJSONArray("items");
if(!WorldbookNativeUi.good(
response,source)){
// Paging stops here; nextPage is unchanged, so retry() requests the same page.
failed=true;
paintStatus();
return;
}
JSONArray serverTags=
response.data.optJSONArray("tags");
if(serverTags!=null)tagOptions=serverTags;
// The server total is kept when a response omits it.
if(response.data.has("total"))total=
response.data.optInt("total");
nextPage=page+1;
int before=books.size();
for(int i=0;i<source.length();i++){
JSONObject book=source.optJSONObject(i);
// Only ids matching the slug pattern that have not been seen are added.
if(book!=null&&
bookId(book)
.matches("[a-z0-9][a-z0-9_-]{0,63}")&&
seen.add(bookId(book)))books.add(book);
}
// Counts consecutive pages that added nothing. Three in a row end paging even if the server still
// reports has_more.
emptyPages=books.size()==before?
emptyPages+1:0;
// Without has_more, more is assumed while the server total exceeds the loaded count and the page
// was non-empty. Example: total 40 with 40 loaded stops.
more=response.data.optBoolean(
"has_more",
total>books.size()&&
source.length()>0)&&
emptyPages<3;
// The carousel is refreshed on page one or while empty, but not while picks are loading, because
// their callback refills it.
if(!picksLoading&&(featured.isEmpty()||
page==1)&&!books.isEmpty())
fillFeatured(false);
adapter.notifyDataSetChanged();
paintMode();
paintStatus();
// Chains another page when the new rows still do not reach the bottom of the screen.
loadIfNeeded(false);
});
}

@Override
public void onScrollStateChanged(
AbsListView view,int state){}

@Override
public void onScroll(
AbsListView view,int first,
int visible,int total){
// Loads once the last visible item reaches the footer or the last row before it. Before the first
// page arrives, show() is responsible for loading.
if(visible<=0||
first+visible<total-1||
(books.isEmpty()&&nextPage<=1))
return;
view.post(()->{
if(view==list)load();
});
}
}

/**
 * Grid covers sit inside BookCards and have no badge. Carousel covers use full-bleed art and a
 * badge saying whether the book has a cast.
 */
private static final class Cover extends FrameLayout{
final Plaza plaza;
final TextView placeholder;
final TextView badge;
final RoleCardArt art;
final boolean grid;
String path="";
int request;
boolean ready;
boolean started;

Cover(Plaza plaza,boolean grid){
super(plaza.activity);
this.plaza=plaza;
this.grid=grid;
setImportantForAccessibility(
View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
setBackground(CreatorGlass.gradient(
plaza.activity,plaza.theme.strong,
plaza.theme.media,0,0));
placeholder=WorldbookNativeUi.text(
plaza.activity,"",24,plaza.theme.muted,true);
placeholder.setGravity(Gravity.CENTER);
addView(placeholder,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
art=new RoleCardArt(
plaza.activity,plaza.theme.media);
if(!grid)art.useFullBleed();
addView(art,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
if(grid){
badge=null;
return;
}
int badgeSurface=
CreatorTheme.alpha(
plaza.theme.strong,255);
// Badge text uses the theme ink adjusted by readableOn for a 4.5 contrast ratio against the opaque
// badge surface.
int badgeInk=
CreatorTheme.readableOn(
plaza.theme.ink,badgeSurface,4.5);
badge=WorldbookNativeUi.text(
plaza.activity,"",11,badgeInk,true);
badge.setSingleLine(true);
badge.setEllipsize(TextUtils.TruncateAt.END);
WorldbookNativeUi.pad(badge,6,2);
badge.setBackground(WorldbookNativeUi.shape(
plaza.activity,badgeSurface,0,9));
LayoutParams label=new LayoutParams(
ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.CENTER_HORIZONTAL);
label.topMargin=WorldbookNativeUi.dp(plaza.activity,7);
addView(badge,label);
}

void bind(JSONObject book){
// Picks use their cover_url as given; library books go through coverPath's checks.
String next=book==null?"":
isPick(book)?
WorldbookNativeUi.getText(
book,"cover_url"):
coverPath(book);
if(badge!=null){
badge.setText(book==null?"":
hasCast(book)?
"角色 × 世界书":"纯世界书");
badge.setVisibility(
book==null?View.GONE:View.VISIBLE);
}
String title=book==null?"":
book.optString("title","").trim();
// The placeholder takes the first code point rather than the first char, so a title starting with
// a surrogate pair is not split.
placeholder.setText(title.isEmpty()?
"":new String(
Character.toChars(
title.codePointAt(0))));
// Rebinding the same path keeps any bitmap already shown; load() returns early if it is already
// started or ready.
if(next.equals(path)){load();return;}
/* 递增 request 使旧封面回调不会写到重新绑定的卡片上。 */
request++;
started=false;
ready=false;
path=next;
art.display(null);
placeholder.setVisibility(View.VISIBLE);
load();
}

void load(){
// Nothing loads while detached, inactive, already started or ready, or when the path is empty.
if(!isAttachedToWindow()||!plaza.active()||
started||ready||path.isEmpty())return;
started=true;
int token=++request;
plaza.api.loadBitmapOn(
path,bitmap->{
// The token must still equal request. Any rebind or unfinished detach bumps request, so late
// bitmaps are dropped.
if(token==request&&isAttachedToWindow()&&
plaza.active()&&bitmap!=null){
art.display(bitmap);
placeholder.setVisibility(
View.GONE);ready=true;
}
},COVERS);
}

@Override
protected void onAttachedToWindow(){
super.onAttachedToWindow();
load();
}

@Override
protected void onDetachedFromWindow(){
// A loaded bitmap is kept across detach. An unfinished load is cancelled and started again by
// onAttachedToWindow.
if(!ready){
/* 未完成的加载作废，重新挂载时再请求。 */
request++;
started=false;
}
super.onDetachedFromWindow();
}
}

/**
 * A transparent button covers the whole card and handles taps and the spoken description. The
 * content underneath hides its children from accessibility so only the button is announced.
 */
private static final class BookCard
extends FrameLayout{
JSONObject book;
final Cover picture;
final TextView title;
final TextView summary;
final TextView metadata;
final Button open;

BookCard(Plaza plaza){
super(plaza.activity);
setTag("worldbook-plaza-card");
int surface=CreatorTheme.alpha(
plaza.theme.glass,255);
int ink=CreatorTheme.readableOn(
plaza.theme.ink,surface,4.5);
int muted=CreatorTheme.readableOn(
plaza.theme.muted,surface,4.5);
setBackground(WorldbookNativeUi.shape(
plaza.activity,surface,0,20));
setClipToOutline(true);

LinearLayout content=WorldbookNativeUi.col(
plaza.activity);
content.setImportantForAccessibility(
View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
picture=new Cover(plaza,true);
CreatorCardFog.add(picture,surface);
content.addView(picture,new LinearLayout
.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,WorldbookNativeUi.dp(
plaza.activity,plaza.coverHeight)));

LinearLayout copy=WorldbookNativeUi.col(
plaza.activity);
WorldbookNativeUi.pad(copy,9,6);
title=WorldbookNativeUi.text(
plaza.activity,"",16,ink,true);
WorldbookNativeUi.limit(title,2);
copy.addView(title);
summary=WorldbookNativeUi.text(
plaza.activity,"",13,muted,false);
WorldbookNativeUi.limit(summary,2);
WorldbookNativeUi.add(copy,summary,3);
metadata=WorldbookNativeUi.text(
plaza.activity,"",12,muted,false);
WorldbookNativeUi.limit(metadata,2);
WorldbookNativeUi.add(copy,metadata,4);
content.addView(copy,new LinearLayout
.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
addView(content,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

/* 覆盖整张卡片的透明按钮，负责点击与朗读描述。 */
open=new Button(plaza.activity);
open.setTag("worldbook-plaza-card-action");
open.setText("");
open.setMinHeight(WorldbookNativeUi.dp(plaza.activity,48));
open.setStateListAnimator(null);
open.setPadding(0,0,0,0);
open.setBackgroundTintList(null);
StateListDrawable actionSurface=
new StateListDrawable();
GradientDrawable focus=
WorldbookNativeUi.shape(
plaza.activity,0,0,20);
focus.setStroke(
WorldbookNativeUi.dp(plaza.activity,2),ink);
actionSurface.addState(
new int[]{android.R.attr
.state_focused},
focus);
actionSurface.addState(
new int[0],
WorldbookNativeUi.shape(
plaza.activity,0,0,20));
open.setBackground(new RippleDrawable(
ColorStateList.valueOf(
CreatorTheme.alpha(
plaza.theme.ink,42)),
actionSurface,
WorldbookNativeUi.shape(
plaza.activity,-1,0,20)));
open.setOnClickListener(view->{
if(book!=null)plaza.open(book,this);
});
addView(open,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
RoleCardEffects.installPlaza(this);
}

void bind(JSONObject value){
book=value;
// INVISIBLE rather than GONE keeps an empty slot's width, so partial last rows keep their column
// alignment.
setVisibility(value==null?
View.INVISIBLE:View.VISIBLE);
picture.bind(value);
if(value==null)return;
String titleText=value.optString(
"title","未命名世界书");
String intro=WorldbookNativeUi
.getText(value,"description");
String category=WorldbookNativeUi
.getText(value,"category");
JSONArray tags=value.optJSONArray("tags");
// When there is no category, the first tag is used instead.
if(category.isEmpty()&&tags!=null)
category=tags.optString(0);
// Example: 12 nodes and 3 endings give "12 幕 · 3 结局".
String scale=value.optInt("nodes_count")+
" 幕 · "+value.optInt("endings_count")+
" 结局";
title.setText(titleText);
summary.setText(intro);
summary.setVisibility(intro.isEmpty()?
View.GONE:View.VISIBLE);
metadata.setText(category.isEmpty()?
scale:"# "+category+"  ·  "+scale);
open.setContentDescription(
"查看世界书："+titleText+"，"+scale);
}
}

/**
 * Holds one BookCard per column with equal weights and 10dp gaps; the ListView recycles rows.
 */
private static final class CardRow
extends LinearLayout{
final Plaza plaza;
final BookCard[] cards;

CardRow(Plaza plaza){
super(plaza.activity);
this.plaza=plaza;
cards=new BookCard[plaza.columns];
setOrientation(HORIZONTAL);
setPadding(
0,WorldbookNativeUi.dp(plaza.activity,10),0,0);
setClipChildren(false);
setBaselineAligned(false);
for(int i=0;i<cards.length;i++){
cards[i]=new BookCard(plaza);
LayoutParams column=new LayoutParams(
0,ViewGroup.LayoutParams.MATCH_PARENT,1);
if(i>0)column.setMarginStart(
WorldbookNativeUi.dp(plaza.activity,10));
addView(cards[i],column);
}
}

void bind(int row){
for(int i=0;i<cards.length;i++){
// Example: with 3 columns, row 2 shows books 6, 7 and 8; an index past the end binds null, leaving
// an invisible slot.
int book=row*cards.length+i;
cards[i].bind(book<plaza.books.size()?
plaza.books.get(book):null);
}
}
}
}
