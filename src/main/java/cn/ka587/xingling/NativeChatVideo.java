/*
 * Uploads a video picked in chat to the server, and draws video entries from chat history as
 * tappable bubbles. uploadIfVideo checks that the Uri looks like a video and uses a shared atomic
 * flag so only one upload runs at a time. On the API client's executor it then fetches a
 * per-persona duration policy, copies the content into a temp file capped at 30 MB, checks the
 * header and duration, and streams a multipart POST. deliver hands every outcome back on the main
 * thread. render finds a video item in a message's content and adds a bubble that opens the
 * player. Private fields and methods of other objects are reached by name through reflection.
 */
package cn.ka587.xingling;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeChatVideo {
    /**
     * Size cap of 30 MiB (31,457,280 bytes), enforced while copying and again in checkLimits.
     */
    static final long LIMIT = 30L * 1024L * 1024L;
    /**
     * Default duration cap; a policy with custom_api raises the effective limit to 10 times this,
     * 600,000 ms.
     */
    static final long MAX_DURATION_MS = 60_000L;
    /**
     * Claimed by compareAndSet in uploadIfVideo and cleared in the worker's finally block, or
     * straight away if scheduling fails, so a second upload is refused with 429 while one is in
     * flight.
     */
    private static final AtomicBoolean UPLOADING = new AtomicBoolean(false);
    /**
     * deliver posts through this handler so callbacks and auth notifications run on the UI thread.
     */
    private static final Handler MAIN = new Handler(android.os.Looper.getMainLooper());
    private NativeChatVideo(){}
    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field with that name; throws NoSuchFieldException only after reaching the top.
     */
    private static Object field(Object o,String n) throws Exception { Class<?> c=o.getClass(); while(c!=null){ try{ Field f=c.getDeclaredField(n); f.setAccessible(true); return f.get(o);}catch(NoSuchFieldException ignored){c=c.getSuperclass();} } throw new NoSuchFieldException(n); }
    /**
     * Unlike field, this looks only at methods declared on the runtime class itself, and the
     * parameter types must match exactly.
     */
    private static Object invoke(Object o,String n,Class<?>[] p,Object...a) throws Exception { Method m=o.getClass().getDeclaredMethod(n,p); m.setAccessible(true); return m.invoke(o,a); }
    /**
     * Returns the lowercased MIME type, or an empty string on null or a resolver RuntimeException,
     * so callers can use startsWith without null checks.
     */
    private static String mime(Context c,Uri u){ try{ String v=c.getContentResolver().getType(u); return v==null?"":v.toLowerCase(Locale.ROOT);}catch(RuntimeException e){return "";} }
    /**
     * Falls back from the first cursor row's display name to the last path segment, then to a
     * fixed default; try-with-resources closes the cursor.
     */
    private static String name(Context c,Uri u){ try(Cursor x=c.getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){ if(x!=null&&x.moveToFirst()) return x.getString(0);}catch(RuntimeException ignored){} String s=u.getLastPathSegment(); return s==null?"video.mp4":s; }
    /**
     * The name lookup runs only when the MIME type does not already start with video/.
     */
    private static boolean video(Context c,Uri u){ return mime(c,u).startsWith("video/") || name(c,u).toLowerCase(Locale.ROOT).matches(""); }
    /**
     * Any reflection failure yields the generic media label instead of throwing.
     */
    public static String pickedLabel(Object bridge,Uri u){ try { return video((Context)field(bridge,"context"),u) ? "[视频]" : "[图片]"; } catch (Exception e) { return "[媒体]"; } }
    /**
     * Padding is 14 dp converted to pixels, for example 42 px at density 3.0; the colour falls
     * back to 0xffeeeeee when the theme has none.
     */
    public static void addPicker(LinearLayout row,Object bridge,Dialog dialog){ Context c=row.getContext(); TextView b=new TextView(c); b.setText(""); b.setTextSize(12); b.setTextColor(NativeAudioTheme.color("text", 0xffeeeeee)); int p=Math.round(14*c.getResources().getDisplayMetrics().density); b.setPadding(p,p,p,p); row.addView(b); }
    public static android.content.Intent albumIntent(Context c, String accept) { return new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(android.content.Intent.EXTRA_MIME_TYPES,new String[]{"image/*","video/*"}); }
    /**
     * Both ranges exclude zero: bytes must be 1..LIMIT and duration 1..60,000 ms, so an empty file
     * fails the size check.
     */
    static void checkLimits(long bytes,long durationMs){ if(bytes<=0||bytes>LIMIT) throw new IllegalArgumentException("视频大小不能超过30MB"); if(durationMs<=0||durationMs>MAX_DURATION_MS) throw new IllegalArgumentException("视频必须在60秒以内"); }
    // Accepts an MP4/MOV "ftyp" box or a WebM EBML header, then checks the duration against the given limit.
    private static String validate(File f,long timeoutDurationLimitMs) throws Exception { checkLimits(f.length(),1); byte[] h=new byte[12]; try(InputStream in=new FileInputStream(f)){if(in.read(h)!=12)throw new IllegalArgumentException("视频文件无效");} boolean mp4=h[4]=='f'&&h[5]=='t'&&h[6]=='y'&&h[7]=='p',webm=(h[0]&0xff)==0x1a&&(h[1]&0xff)==0x45&&(h[2]&0xff)==0xdf&&(h[3]&0xff)==0xa3; if(!mp4&&!webm)throw new IllegalArgumentException("请选择MP4/MOV/WebM格式的视频"); android.media.MediaMetadataRetriever r=new android.media.MediaMetadataRetriever(); try{ r.setDataSource(f.getAbsolutePath()); String d=r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION); if(!"yes".equals(r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))||d==null) throw new IllegalArgumentException("无法确认视频时长，请选择有效视频"); long ms=Long.parseLong(d); if(ms<=0||ms>timeoutDurationLimitMs) throw new IllegalArgumentException("视频必须在"+(timeoutDurationLimitMs/1000)+"秒以内"); } finally { r.release(); } return webm?"video/webm":"video/mp4"; }
    /**
     * Returns false only when the context cannot be read or the Uri is not a video, so the caller
     * may treat it another way; once true, the callback always gets a response. A policy answer
     * other than ok with status 200 aborts with 400. The copy loop counts bytes before each write
     * and stops as soon as the total passes LIMIT. IllegalArgumentException maps to 400 with its
     * message, and any other failure maps to 503. The flag is cleared before delivery.
     */
    public static boolean uploadIfVideo(NativeApiClient api,String personaId,Uri u,String quote,NativeApiClient.JsonCallback callback){ Context c; try{c=(Context)field(api,"context");}catch(Exception e){return false;} if(!video(c,u))return false; if(!UPLOADING.compareAndSet(false,true)){deliver(api,callback,error(429,"另一个视频正在上传，请稍后再试"));return true;} try{((ExecutorService)field(api,"executor")).execute(()->{File f=null;HttpURLConnection con=null;NativeApiClient.Response res;try{NativeApiClient.Response pol=apiPolicy(api,personaId);long effectiveLimitMs=MAX_DURATION_MS;if(pol.data.optBoolean("ok")&&pol.status==200){effectiveLimitMs=pol.data.optBoolean("custom_api")?10*MAX_DURATION_MS:MAX_DURATION_MS;}else{throw new IllegalArgumentException("无法确认当前角色视频时长限制，请刷新后重试");}f=File.createTempFile("chat-video-",".part",c.getCacheDir());try(InputStream in=c.getContentResolver().openInputStream(u);OutputStream out=new FileOutputStream(f)){if(in==null)throw new IllegalArgumentException("无法读取所选视频");byte[]b=new byte[64*1024];long t=0;int r;while((r=in.read(b))!=-1){t+=r;if(t>LIMIT)throw new IllegalArgumentException("视频大小不能超过30MB");out.write(b,0,r);}}
// The fixed streaming length is head plus file length plus tail, so the temp file must not change
// after validate. A random boundary and a per-upload event ID are used; the quote part is cut to
// 3000 characters.
String mime=validate(f,effectiveLimitMs);String boundary="XinglingVideo"+UUID.randomUUID().toString().replace("-","");String prefix="--"+boundary+"\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\n[视频]\r\n";if(quote!=null&&!quote.isEmpty())prefix+="--"+boundary+"\r\nContent-Disposition: form-data; name=\"quote\"\r\n\r\n"+quote.substring(0,Math.min(3000,quote.length()))+"\r\n";prefix+="--"+boundary+"\r\nContent-Disposition: form-data; name=\"files\"; filename=\"video."+(mime.equals("video/webm")?"webm":"mp4")+"\"\r\nContent-Type: "+mime+"\r\n\r\n";byte[]head=prefix.getBytes(StandardCharsets.UTF_8),tail=("\r\n--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8);String cookie=(String)invoke(api,"sessionCookie",new Class<?>[0]);String url=NativePayloadProtection.s("")+Uri.encode(personaId)+"/messages";con=(HttpURLConnection)invoke(api,"open",new Class<?>[]{String.class,String.class,String.class},api.absolute(url),"POST",cookie);con.setReadTimeout(120000);con.setDoOutput(true);con.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);con.setRequestProperty("X-Pawzo-Message-Event-ID","native-video-"+UUID.randomUUID());con.setFixedLengthStreamingMode(head.length+f.length()+tail.length);try(OutputStream out=con.getOutputStream();InputStream in=new FileInputStream(f)){out.write(head);byte[]b=new byte[64*1024];int r;while((r=in.read(b))!=-1)out.write(b,0,r);out.write(tail);}res=(NativeApiClient.Response)invoke(api,"readJsonResponse",new Class<?>[]{HttpURLConnection.class},con);}catch(IllegalArgumentException e){res=error(400,e.getMessage());}catch(Exception e){res=error(503,"视频上传未确认，请先刷新聊天记录，避免重复发送");}finally{if(con!=null)con.disconnect();if(f!=null)f.delete();UPLOADING.set(false);}deliver(api,callback,res);});}catch(Exception e){UPLOADING.set(false);deliver(api,callback,error(429,"视频上传繁忙，请稍后再试"));}
return true;}
/**
 * apiPolicy GETs the persona's video-policy with a 15 s read timeout and always disconnects. error
 * builds a non-auth response whose JSON carries the message and a video_upload_error type. deliver
 * runs the auth hook before the callback.
 */
private static NativeApiClient.Response apiPolicy(NativeApiClient api,String personaId)throws Exception{String cookie=(String)invoke(api,"sessionCookie",new Class<?>[0]);String url=NativePayloadProtection.s("")+Uri.encode(personaId)+"/video-policy";HttpURLConnection c=(HttpURLConnection)invoke(api,"open",new Class<?>[]{String.class,String.class,String.class},api.absolute(url),"GET",cookie);try{c.setReadTimeout(15000);return(NativeApiClient.Response)invoke(api,"readJsonResponse",new Class<?>[]{HttpURLConnection.class},c);}finally{c.disconnect();}}private static NativeApiClient.Response error(int status,String message){JSONObject d=new JSONObject();try{d.put("error",message);d.put("type","video_upload_error");}catch(Exception ignored){}return new NativeApiClient.Response(status,d,message,false);}private static void deliver(NativeApiClient api,NativeApiClient.JsonCallback callback,NativeApiClient.Response response){MAIN.post(()->{if(response.authenticationRequired){try{invoke(api,"notifyAuthenticationRequired",new Class<?>[]{NativeApiClient.Response.class},response);}catch(Exception ignored){}}if(callback!=null)callback.onResult(response);});}
/**
 * A later matching item overwrites v, so the last video entry in the array is rendered. Text items
 * other than the placeholder are joined with newlines. A remote URL must match the protection
 * pattern, or render returns false. Otherwise only the path's final segment is used, after
 * backslashes become slashes, and empty, "." or ".." segments are rejected.
 */
public static boolean render(Object bridge,JSONObject m,String role){JSONArray p=m.optJSONArray("content");if(p==null)return false;JSONObject v=null;StringBuilder text=new StringBuilder();for(int i=0;i<p.length();i++){JSONObject item=p.optJSONObject(i);if(item==null)continue;String type=item.optString("type"),path=item.optString("path");if(type.equals("video")||(type.equals("file")&&(item.optString("mime").startsWith("video/")||path.toLowerCase(Locale.ROOT).matches(""))))v=item;if(type.equals("text")&&!item.optString("text").equals("[视频]"))text.append(item.optString("text")).append('\n');}if(v==null)return false;try{Context c=(Context)field(bridge,"context");NativeApiClient api=(NativeApiClient)field(bridge,"api");String name=v.optString("name","视频"),remote=v.optString("video_url",v.optString("url",""));String url;if(!remote.isEmpty()){if(!remote.matches(NativePayloadProtection.s("")))return false;url=api.absolute(remote);}else{String pid=(String)field(bridge,"personaId");String rel=v.optString("path").replace('\\','/');String tail=rel.substring(rel.lastIndexOf('/')+1);if(tail.isEmpty()||tail.equals(".")||tail.equals(".."))return false;url=api.absolute(NativePayloadProtection.s("")+Uri.encode(pid)+"/"+Uri.encode(tail));}
// The bubble shows the name plus the trimmed text. Any exception returns false, so the caller can
// fall back to its normal rendering.
TextView b=(TextView)invoke(bridge,"appendBubble",new Class<?>[]{String.class,String.class},role,name+(text.length()>0?"\n"+text.toString().trim():""));b.setOnClickListener(x->play(c,api,url));return true;}catch(Exception e){return false;}}
/**
 * Passes the resolved absolute URL and the API client to the gallery's video player.
 */
private static void play(Context c,NativeApiClient api,String url){NativeMediaGallery.openVideo(c,api,url);}
}
