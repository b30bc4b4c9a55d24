/*
 * Talks to a bot HTTP API to log in by QR code, poll for updates, send messages and upload
 * encrypted media, and turns every error into a Failure. Each call goes through request, or
 * cdnUpload for the media upload. Responses pass through JSON, which checks the HTTP status and
 * the business codes. One cancel flag and one set of open connections are shared by all calls.
 * Once cancel runs, every later call on the instance fails, because nothing resets the flag.
 */
package cn.ka587.xingling;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWechatClient {
    /**
     * code is an HTTP status, a business code (-14 marks an expired login), 400 for local
     * validation or -1 for an interrupted transfer. uncertain is true only for a sendmessage call
     * whose request body stream had been opened.
     */
    static final class Failure extends IOException { final int code; final boolean uncertain; Failure(final int icode, final boolean iu, final String msg) { super(msg); code = icode; uncertain = iu; } }
    private final SecureRandom random = new SecureRandom();
    private volatile boolean cancelled;
    /**
     * A concurrent set, so cancel can iterate it from another thread while requests add and remove
     * their connections.
     */
    private final Set<HttpsURLConnection> active = ConcurrentHashMap.newKeySet();
    /**
     * Setting the flag first means loops and requests started after this see it, while
     * disconnecting aborts calls that are already blocked.
     */
    void cancel() { cancelled = true; for (final HttpsURLConnection c : active) c.disconnect(); }
    /**
     * Sends an empty token, so request adds no Authorization header, and typing is false, so no
     * base_info is added.
     */
    JSONObject qr(final JSONArray tokens) throws Exception { return request("https://ilinkai.weixin.qq.com", "/ilink/bot/get_bot_qrcode?bot_type=3", "", new JSONObject().put("local_token_list", tokens), false, 20000); }
    /**
     * A null body makes this a GET. verify_code is appended only when a non-empty code is given.
     */
    JSONObject qrStatus(final String base, final String qr, final String code) throws Exception { String p="/ilink/bot/get_qrcode_status?qrcode="+URLEncoder.encode(qr,"UTF-8"); if(code!=null&&!code.isEmpty())p+="&verify_code="+URLEncoder.encode(code,"UTF-8"); return request(base,p,"",null,false,35000); }
    /**
     * cursor defaults to an empty buffer on the first poll. The 45 s read timeout allows the
     * server to hold the poll open.
     */
    JSONObject updates(final JSONObject a) throws Exception { return request(a.getString("base"),"/ilink/bot/getupdates",a.getString("token"),new JSONObject().put("get_updates_buf",a.optString("cursor","")),true,45000); }
    JSONObject send(final JSONObject a,final String text,final String ctx,final String client) throws Exception { if(ctx==null||ctx.isEmpty()) throw new Failure(400,false,"缺少微信会话上下文，未发送"); return sendItem(a,new JSONObject().put("type",1).put("text_item",new JSONObject().put("text",text)),ctx,client); }
    /**
     * This repeats the context check because uploadFile results are passed here directly without
     * going through send.
     */
    JSONObject sendItem(final JSONObject a,final JSONObject item,final String ctx,final String client) throws Exception { if(ctx==null||ctx.isEmpty()) throw new Failure(400,false,"缺少微信会话上下文，未发送"); final JSONObject msg=new JSONObject().put("from_user_id","").put("to_user_id",a.getString("owner")).put("client_id",client).put("message_type",2).put("message_state",2).put("context_token",ctx).put("item_list",new JSONArray().put(item)); return request(a.getString("base"),"/ilink/bot/sendmessage",a.getString("token"),new JSONObject().put("msg",msg),true,20000); }
    JSONObject uploadFile(final JSONObject a, final File src, final JSONObject desc) throws Exception {
        // The file must match the declared size and hold between 1 byte and 16 MiB. 16777216 bytes
        // passes and 16777217 is rejected.
        if (src.length() != desc.getLong("size") || src.length() <= 0 || src.length() > 16L * 1024 * 1024) throw new Failure(400,false,"微信附件大小无效");
        // A new content key and file key are drawn for every upload.
        final byte[] key=new byte[16], fileKey=new byte[16]; random.nextBytes(key); random.nextBytes(fileKey);
        final Cipher c=Cipher.getInstance("AES/ECB/PKCS5Padding"); c.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES")); final MessageDigest md=MessageDigest.getInstance("MD5"); final File encrypted=File.createTempFile("wechat-upload-",".bin",src.getParentFile());
        try {
        // MD5 is taken over the plaintext in the same pass that encrypts it. With PKCS5 padding,
        // 100 bytes become 112 and 32 bytes become 48.
        try (InputStream in=new FileInputStream(src); OutputStream out=new CipherOutputStream(new FileOutputStream(encrypted),c)) { final byte[] buf=new byte[65536]; int n; while ((n=in.read(buf))!=-1) { if(cancelled) throw new IOException("本地连接已停止"); md.update(buf,0,n); out.write(buf,0,n);} }
        // image maps to 1, video to 2, and any other kind, including a missing one, maps to 3.
        final String rawMd5=hex(md.digest()), fileKeyHex=hex(fileKey), keyHex=hex(key); final int mediaType="image".equals(desc.optString("kind"))?1:("video".equals(desc.optString("kind"))?2:3);
        final JSONObject up=new JSONObject().put("filekey",fileKeyHex).put("media_type",mediaType).put("to_user_id",a.getString("owner")).put("rawsize",src.length()).put("rawfilemd5",rawMd5).put("filesize",encrypted.length()).put("no_need_thumb",true).put("aeskey",keyHex);
        // The returned full URL is preferred. Otherwise a URL is built from upload_param and the
        // file key, and if both are absent the upload stops before any data is sent.
        final JSONObject ur=request(a.getString("base"),"/ilink/bot/getuploadurl",a.getString("token"),up,true,20000); String uploadUrl=ur.optString("upload_full_url").trim(); if(uploadUrl.isEmpty()){String p=ur.optString("upload_param"); if(p.isEmpty()) throw new Failure(400,false,"微信未返回媒体上传地址"); uploadUrl="https://novac2c.cdn.weixin.qq.com/c2c/upload?encrypted_query_param="+URLEncoder.encode(p,"UTF-8")+"&filekey="+fileKeyHex;}
        final String cdnParam=cdnUpload(uploadUrl,encrypted);
        // aes_key is Base64 of the 32 hex characters, not of the raw 16 bytes, which gives 44
        // characters.
        final JSONObject media=new JSONObject().put("encrypt_query_param",cdnParam).put("aes_key",Base64.encodeToString(keyHex.getBytes(StandardCharsets.US_ASCII),Base64.NO_WRAP)).put("encrypt_type",1);
            if(mediaType==1) return new JSONObject().put("type",2).put("image_item",new JSONObject().put("media",media).put("mid_size",encrypted.length()));
            if(mediaType==2) return new JSONObject().put("type",5).put("video_item",new JSONObject().put("media",media).put("video_size",encrypted.length()));
            // The size fields for images and video carry the encrypted length, while the file item
            // carries the plaintext length as a string.
            return new JSONObject().put("type",4).put("file_item",new JSONObject().put("media",media).put("file_name",desc.getString("name")).put("md5",rawMd5).put("len",String.valueOf(src.length())));
        } finally { encrypted.delete(); Arrays.fill(key,(byte)0); }
    }
    /**
     * x&255 stops sign extension, so byte -1 becomes "ff" rather than a longer negative form.
     */
    private static String hex(final byte[] b){final StringBuilder s=new StringBuilder();for(final byte x:b)s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
    /**
     * Streams with a fixed length so the body is not buffered in memory. The receipt comes from
     * the x-encrypted-param header and is capped at 32768 characters. Any error other than a
     * Failure, including a cancel during the loop, becomes Failure -1 with uncertain false.
     */
    private String cdnUpload(final String requestUrl,final File encrypted) throws Exception { final HttpsURLConnection c=(HttpsURLConnection)new URL(NativeWechatPolicy.cdnUpload(requestUrl)).openConnection(); active.add(c); try { c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(10000); c.setReadTimeout(60000); c.setRequestMethod("POST"); c.setRequestProperty("Content-Type","application/octet-stream"); c.setRequestProperty("Cookie",""); c.setRequestProperty("Cookie2",""); c.setRequestProperty("Cache-Control","no-store"); c.setFixedLengthStreamingMode(encrypted.length()); c.setDoOutput(true); try (InputStream in=new FileInputStream(encrypted); OutputStream o=c.getOutputStream()) { final byte[] buf=new byte[65536]; int n; while ((n=in.read(buf))!=-1) { if(cancelled) throw new IOException("本地连接已停止"); o.write(buf,0,n);} } final int code=c.getResponseCode(); if(code<200||code>=300) throw new Failure(code,false,"微信媒体上传失败（HTTP "+code+"）"); final String param=c.getHeaderField("x-encrypted-param"); if(param==null||param.isEmpty()||param.length()>32768) throw new Failure(400,false,"微信媒体上传回执无效"); return param;} catch(final Failure e){throw e;} catch(final Exception e){throw new Failure(-1,false,"微信媒体上传暂时中断，未提交发送");} finally { active.remove(c); c.disconnect(); } }

    JSONObject request(final String base,final String path,final String token,final JSONObject body,final boolean typing,final int timeout) throws Exception {
        // The flag is checked before opening, after opening and before writing, so a cancel that
        // races with setup still stops the call.
        if(cancelled) throw new IOException("本地连接已停止");
        final HttpsURLConnection c=(HttpsURLConnection)new URL(NativeWechatPolicy.endpoint(base,path,body!=null,token,typing)).openConnection();
        // send marks sendmessage calls, the only ones whose errors can be flagged as uncertain.
        active.add(c); boolean sent=false; final boolean send=path.endsWith("/sendmessage");
        try {
            if(cancelled) throw new IOException("本地连接已停止");
            c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(10000); c.setReadTimeout(timeout); c.setRequestProperty("Cache-Control","no-store"); c.setRequestProperty("Pragma","no-cache"); c.setRequestProperty("Cookie",""); c.setRequestProperty("Cookie2",""); c.setRequestMethod(body==null?"GET":"POST");
            c.setRequestProperty("iLink-App-Id","bot");
            c.setRequestProperty("iLink-App-ClientVersion",String.valueOf(65536));
            c.setRequestProperty("User-Agent","XinglingAndroid/1.0.0");
            // GET requests return here, before any JSON or auth headers are set. X-WECHAT-UIN
            // takes a random int read as unsigned, so -1 becomes the digits 4294967295 before
            // Base64.
            if(body==null) return JSON(c,send,sent); c.setRequestProperty("Content-Type","application/json"); c.setRequestProperty("AuthorizationType","ilink_bot_token"); c.setRequestProperty("X-WECHAT-UIN",Base64.encodeToString(String.valueOf(random.nextInt()&0xffffffffL).getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP));
            if(!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);
            // This changes the caller's body object in place.
            if(typing)body.put("base_info",new JSONObject().put("channel_version","1.0.0").put("bot_agent","XinglingAndroid/1.0.0"));
            // The cap is 128 KiB, 131072 bytes of UTF-8, checked before any connection output.
            final byte[] data=body.toString().getBytes(StandardCharsets.UTF_8); if(data.length>128*1024) throw new IOException("微信请求超过安全上限");
            // Once the output stream is open, a failed write may still have reached the server.
            c.setFixedLengthStreamingMode(data.length); c.setDoOutput(true); if(cancelled) throw new IOException("本地连接已停止"); try (OutputStream o=c.getOutputStream()){sent=true; o.write(data);} return JSON(c,send,sent);
        } catch(final Failure e){throw e;} catch(final Exception e){throw new Failure(-1,send&&sent,"本地网络请求中断，请检查手机网络；发送结果不确定时不会自动重复发送");}
        finally{active.remove(c); c.disconnect();}
    }
    // Numeric message_id values are quoted so large ids keep their exact digits when parsed.
    private JSONObject JSON(final HttpsURLConnection c,final boolean send,final boolean sent) throws Exception { if(cancelled) throw new IOException("本地连接已停止"); final int code=c.getResponseCode(); if(code<200||code>=300) throw new Failure(code,send&&sent,"微信连接返回 HTTP "+code+"，未自动重复操作"); final ByteArrayOutputStream out=new ByteArrayOutputStream(); try(InputStream in=c.getInputStream()){byte[] buf=new byte[8192];int n;while((n=in.read(buf))!=-1){if(out.size()+n>2*1024*1024)throw new IOException("微信响应超过安全上限");out.write(buf,0,n);}} final String s=new String(out.toByteArray(),StandardCharsets.UTF_8).replaceAll("(\\\"message_id\\\"\\s*:\\s*)([0-9]+)","$1\"$2\""); final JSONObject o=new JSONObject(s); final int r=o.optInt("ret",0),e=o.optInt("errcode",0); if(r!=0||e!=0){final int bc=(r==-14||e==-14)?-14:(r!=0?r:e); throw new Failure(bc,false,bc==-14?"微信登录已过期，请手动重新扫码":"微信拒绝本次请求（业务码 "+bc+"），请检查微信提示");} return o; }
}
