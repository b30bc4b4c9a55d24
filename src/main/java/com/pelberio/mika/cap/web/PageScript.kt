package com.pelberio.mika.cap.web

import android.webkit.JavascriptInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlin.coroutines.resume

/**
 * The in-page side of a tab: a small script kept on `window.__mika` that reads the element tree
 * (refs `@eN` per read key), locates, hit-tests and reads fields, digests the page into text
 * blocks, and counts DOM mutations. Every call goes through [WebView.evaluateJavascript] on the
 * main thread; the few asynchronous reads answer through the tab's `__mikaHost` bridge.
 */
class PageScript(private val tab: WebTab) {
    /** A blob the page holds: its bytes as base64 with its type, or why it could not be read. */
    data class Blob(val base64: String?, val mime: String?, val error: String?)

    /** Runs `__mika.<call>` and gives back what it returned, JSON-encoded; null when the page gave nothing. */
    private suspend fun call(call: String): String? = withContext(Dispatchers.Main) {
        if (tab.crashed) return@withContext null
        suspendCancellableCoroutine { cont ->
            val js = "(function(){$BOOT;try{var r=window.__mika.$call;return JSON.stringify(r===undefined?null:r);}catch(e){return JSON.stringify({__error:String(e)});}})()"
            tab.view.evaluateJavascript(js) { raw ->
                // evaluateJavascript hands back the returned string JSON-encoded once more.
                val inner = runCatching { (Json.parseToJsonElement(raw ?: "null") as? JsonPrimitive)?.contentOrNull }.getOrNull()
                if (cont.isActive) cont.resume(inner)
            }
        }
    }

    private suspend fun obj(call: String): JsonObject? =
        call(call)?.let { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }

    private fun q(s: String?): String = if (s == null) "null" else JsonPrimitive(s).toString()

    /** The element tree under read [key], as [com.pelberio.mika.core.cap.web.PageTree] parses it. */
    suspend fun tree(key: String): String {
        val raw = call("tree(${q(key)})") ?: return "{}"
        runCatching { (Json.parseToJsonElement(raw) as? JsonObject)?.get("vw") as? JsonPrimitive }
            .getOrNull()?.doubleOrNull?.let { tab.client.viewportWidth = it.toInt() }
        return raw
    }

    /** DOM mutations seen since the script was installed; 0 when the page cannot be read. */
    suspend fun mutationCount(): Long = call("mut")?.toLongOrNull() ?: 0L

    /** A page expression that evaluates to an object of ref to DOM node for read [key]. */
    fun refNodesExpression(key: String): String =
        "(function(){var r=window.__mika&&window.__mika.refs[${q(key)}];var o={};if(r){for(var i=0;i<r.length;i++){if(r[i]&&r[i].isConnected)o['@e'+(i+1)]=r[i];}}return o;})()"

    /** The centre of [ref] in CSS pixels of the viewport; null when it is gone or has no box. */
    suspend fun centerOf(ref: String, key: String): Pair<Int, Int>? {
        val o = obj("center(${q(key)},${q(ref)})") ?: return null
        val x = (o["x"] as? JsonPrimitive)?.intOrNull ?: return null
        val y = (o["y"] as? JsonPrimitive)?.intOrNull ?: return null
        return x to y
    }

    /** Where a tap on [ref] would land. */
    suspend fun hitTest(ref: String, key: String): HitResult {
        val o = obj("hit(${q(key)},${q(ref)})") ?: return HitResult.Gone
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        return when (s("kind")) {
            "hit" -> HitResult.Hit((o["x"] as JsonPrimitive).intOrNull ?: 0, (o["y"] as JsonPrimitive).intOrNull ?: 0)
            "obscured" -> HitResult.Obscured(s("by").orEmpty())
            "offscreen" -> HitResult.Offscreen
            else -> HitResult.Gone
        }
    }

    /** The field at [ref] (null: the focused element) and what it holds. */
    suspend fun fieldValue(ref: String?, key: String? = null): FieldValue {
        val o = obj("field(${q(key)},${q(ref)})") ?: return FieldValue.NotAField
        return when ((o["kind"] as? JsonPrimitive)?.contentOrNull) {
            "password" -> FieldValue.Password((o["length"] as? JsonPrimitive)?.intOrNull ?: 0)
            "text" -> FieldValue.Text((o["value"] as? JsonPrimitive)?.contentOrNull.orEmpty())
            else -> FieldValue.NotAField
        }
    }

    /** Whether [ref] has the focus. */
    suspend fun isActive(ref: String, key: String): Boolean = call("active(${q(key)},${q(ref)})") == "true"

    /** Scroll positions of the page and of [ref]'s scrolling container, to tell whether a scroll moved anything. */
    suspend fun scrollState(ref: String?, key: String): String? = call("scroll(${q(key)},${q(ref)})")

    /** Whether a password field shows, and the page's frame addresses. */
    suspend fun facts(): PageFacts {
        val o = obj("facts()") ?: return PageFacts(false, emptyList())
        return PageFacts(
            (o["password"] as? JsonPrimitive)?.booleanOrNull == true,
            (o["frames"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
        )
    }

    /** The page's plain text from [offset], at most [maxChars], with links and images, as JSON. */
    suspend fun readPage(maxChars: Int, offset: Int, scrollLazy: Boolean): String {
        val token = if (scrollLazy) startLazy() else null
        try {
            return call("text($maxChars,$offset)") ?: "{}"
        } finally {
            token?.let { endLazy(it) }
        }
    }

    /** The page as text blocks, as [com.pelberio.mika.core.cap.web.PageDigest] parses it; null when unreadable. */
    suspend fun digest(): String? = call("digest()")?.takeIf { it != "null" }

    /** Scrolls down through the page to make lazy content load; a token to scroll back with, or null when nothing scrolls. */
    suspend fun startLazy(): String? = call("lazyStart()")?.takeIf { it != "null" }

    suspend fun endLazy(token: String) {
        call("lazyEnd(${q(token)})")
    }

    /** A cheap fingerprint of the page's content, to tell when it stops changing. */
    suspend fun contentSignature(): String? = call("signature()")

    /** The HTTP status of the page's own navigation, when the page knows it. */
    suspend fun navStatus(): Int? = call("navStatus()")?.toIntOrNull()?.takeIf { it > 0 }

    /** The suggested file name of a download link to [url]. */
    suspend fun downloadName(url: String): String? =
        call("downloadName(${q(url)})")?.let { (Json.parseToJsonElement(it) as? JsonPrimitive)?.contentOrNull }

    /** Reads the page's blob or same-origin [url] up to [maxBytes]. */
    suspend fun readBlob(url: String, maxBytes: Long): Blob {
        val token = UUID.randomUUID().toString()
        val answer = CompletableDeferred<String>()
        tab.bridge.waiting[token] = answer
        try {
            call("blob(${q(token)},${q(url)},$maxBytes)")
            val raw = withTimeoutOrNull(BLOB_TIMEOUT_MS) { answer.await() }
                ?: return Blob(null, null, "timed out reading the file")
            val o = Json.parseToJsonElement(raw) as? JsonObject ?: return Blob(null, null, "unreadable answer")
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            return Blob(s("data"), s("mime"), s("error"))
        } finally {
            tab.bridge.waiting.remove(token)
        }
    }

    /** Receives the page's asynchronous answers. */
    class Bridge {
        internal val waiting = ConcurrentHashMap<String, CompletableDeferred<String>>()

        @JavascriptInterface
        fun post(token: String, json: String) {
            waiting[token]?.complete(json)
        }
    }

    companion object {
        private const val BLOB_TIMEOUT_MS = 20_000L

        /** Installs `window.__mika` once per document. */
        internal val BOOT = """
if(!window.__mika){(function(){
var M={mut:0,refs:{},keys:[]};
try{new MutationObserver(function(l){M.mut+=l.length;}).observe(document,{subtree:true,childList:true,attributes:true,characterData:true});}catch(e){}
function vis(el){var r=el.getBoundingClientRect();if(r.width<1||r.height<1)return null;var s=getComputedStyle(el);if(s.visibility==='hidden'||s.display==='none'||+s.opacity===0)return null;return r;}
function inView(r){return r.bottom>0&&r.right>0&&r.top<innerHeight&&r.left<innerWidth;}
function txt(s,n){s=(s||'').replace(/\s+/g,' ').trim();return s.length>n?s.slice(0,n-1)+'\u2026':s;}
function role(el){var r=el.getAttribute('role');if(r)return r;var t=el.tagName.toLowerCase();
 if(t==='a'&&el.href)return 'link';if(t==='button')return 'button';if(t==='select')return 'combobox';if(t==='textarea')return 'textbox';
 if(t==='input'){var ty=(el.type||'text').toLowerCase();if(ty==='checkbox')return 'checkbox';if(ty==='radio')return 'radio';if(ty==='submit'||ty==='button'||ty==='reset')return 'button';if(ty==='range')return 'slider';return 'textbox';}
 if(/^h[1-6]$/.test(t))return 'heading';if(t==='img')return 'img';if(el.isContentEditable)return 'textbox';return 'text';}
function name(el){return txt(el.getAttribute('aria-label')||el.getAttribute('alt')||el.innerText||el.value||el.getAttribute('placeholder')||el.getAttribute('title')||'',80);}
function editable(el){var t=el.tagName;if(t==='TEXTAREA')return !el.readOnly;if(t==='INPUT'){var ty=(el.type||'text').toLowerCase();return ['text','search','email','url','tel','password','number',''].indexOf(ty)>=0&&!el.readOnly;}return !!el.isContentEditable;}
function clickable(el){var t=el.tagName;return t==='A'||t==='BUTTON'||t==='SELECT'||t==='INPUT'||t==='TEXTAREA'||t==='SUMMARY'||el.hasAttribute('onclick')||el.hasAttribute('tabindex')||/^(button|link|menuitem|tab|checkbox|radio|switch|option)$/.test(el.getAttribute('role')||'')||getComputedStyle(el).cursor==='pointer';}
var SEL='a[href],button,input,select,textarea,summary,[role],[onclick],[tabindex],[contenteditable=""],[contenteditable=true],h1,h2,h3,h4,h5,h6,img[alt],label,p,li,td,th,span,div';
M.tree=function(key){var out=[],refs=[],omitted=0,seen=new Set();var all=document.querySelectorAll(SEL);
 for(var i=0;i<all.length;i++){var el=all[i];var r=vis(el);if(!r||!inView(r))continue;var c=clickable(el),ed=editable(el),ro=role(el);
  if(!c&&!ed&&ro==='text'){var own='';for(var k=0;k<el.childNodes.length;k++){var n=el.childNodes[k];if(n.nodeType===3)own+=n.textContent;}if(!txt(own,2))continue;}
  var p=el.parentElement,dup=false;while(p){if(seen.has(p)&&clickable(p)&&!ed){dup=true;break;}p=p.parentElement;}if(dup)continue;
  if(out.length>=300){omitted++;continue;}seen.add(el);refs.push(el);
  var e={ref:'@e'+refs.length,role:ro,name:name(el),x:r.left,y:r.top,w:r.width,h:r.height,clickable:c,editable:ed,focused:document.activeElement===el,disabled:!!el.disabled};
  if(ed&&el.type!=='password'&&el.value!=null)e.value=txt(el.value,200);if(el.getAttribute('placeholder'))e.hint=txt(el.getAttribute('placeholder'),80);if(el.id)e.id=el.id;out.push(e);}
 M.refs[key]=refs;M.keys.push(key);while(M.keys.length>8){delete M.refs[M.keys.shift()];}
 return {vw:document.documentElement.clientWidth||innerWidth,mut:M.mut,truncated:omitted>0,omitted:omitted,els:out};};
function el(key,ref){var r=M.refs[key];if(!r||!ref)return null;var i=parseInt(String(ref).replace('@e',''),10)-1;var e=r[i];return e&&e.isConnected?e:null;}
M.center=function(key,ref){var e=el(key,ref);if(!e)return null;var r=e.getBoundingClientRect();if(r.width<1||r.height<1)return null;return {x:Math.round(r.left+r.width/2),y:Math.round(r.top+r.height/2)};};
M.hit=function(key,ref){var e=el(key,ref);if(!e)return {kind:'gone'};var r=e.getBoundingClientRect();var x=Math.round(r.left+r.width/2),y=Math.round(r.top+r.height/2);
 if(x<0||y<0||x>=innerWidth||y>=innerHeight)return {kind:'offscreen'};var h=document.elementFromPoint(x,y);if(!h||h===e||e.contains(h)||h.contains(e)&&h.tagName==='LABEL')return {kind:'hit',x:x,y:y};
 var n=h;while(n&&!name(n))n=n.parentElement;return {kind:'obscured',by:n?name(n):''};};
M.field=function(key,ref){var e=ref?el(key,ref):document.activeElement;if(!e||!editable(e))return {kind:'none'};if(e.type==='password')return {kind:'password',length:(e.value||'').length};return {kind:'text',value:e.isContentEditable?e.innerText:e.value};};
M.active=function(key,ref){var e=el(key,ref);return !!e&&(document.activeElement===e||e.contains(document.activeElement));};
M.scroll=function(key,ref){var e=ref?el(key,ref):null;var s=[scrollX,scrollY];while(e){if(e.scrollHeight>e.clientHeight||e.scrollWidth>e.clientWidth)s.push(e.scrollLeft,e.scrollTop);e=e.parentElement;}return s.join(',');};
M.facts=function(){var pw=false,ps=document.querySelectorAll('input[type=password]');for(var i=0;i<ps.length;i++)if(vis(ps[i]))pw=true;var f=[],fs=document.querySelectorAll('iframe[src]');for(var j=0;j<fs.length;j++)f.push(fs[j].src);return {password:pw,frames:f};};
M.text=function(max,off){var t=(document.body?document.body.innerText:'')||'';var links=[],imgs=[];var as=document.querySelectorAll('a[href]');for(var i=0;i<as.length&&links.length<200;i++){var n=txt(as[i].innerText,80);if(n)links.push({text:n,url:as[i].href});}
 var is=document.querySelectorAll('img[src]');for(var j=0;j<is.length&&imgs.length<50;j++)imgs.push({alt:txt(is[j].alt,80),url:is[j].src});var end=Math.min(t.length,off+max);
 return {url:location.href,title:document.title,text:t.slice(off,end),links:links,images:imgs,truncated:end<t.length,nextOffset:end<t.length?end:null};};
M.digest=function(){var root=document.querySelector('main,article,[role=main]')||document.body;if(!root)return null;var blocks=[],n=0,taken=[];
 var all=root.querySelectorAll('h1,h2,h3,h4,h5,h6,p,ul,ol,table,nav,pre,blockquote,dl');
 for(var i=0;i<all.length;i++){var node=all[i],t=node.tagName,inside=false;for(var k=0;k<taken.length;k++)if(taken[k].contains(node)){inside=true;break;}if(inside||!vis(node))continue;
  var ls=[],a=node.querySelectorAll('a[href]');for(var j=0;j<a.length&&j<50;j++)ls.push({text:txt(a[j].innerText,80),url:a[j].href});var tx=txt(node.innerText,4000);if(!tx)continue;
  if(/^H[1-6]$/.test(t)){blocks.push({id:'s'+(n++),kind:'heading',text:txt(tx,200)});continue;}
  if(t==='UL'||t==='OL'||t==='TABLE'||t==='NAV'||t==='DL'){taken.push(node);var items=t==='TABLE'?node.querySelectorAll('tr').length:node.querySelectorAll('li,a,dt').length;var kind=t==='TABLE'?'table':'list';
   if(items>12||t==='NAV')blocks.push({id:'s'+(n++),kind:'folded',text:tx,summary:(t==='NAV'?'menu':kind)+' of '+items+' items',links:ls});else blocks.push({id:'s'+(n++),kind:kind,text:tx,links:ls});continue;}
  taken.push(node);blocks.push({id:'s'+(n++),kind:'text',text:tx,links:ls});}
 if(!blocks.length&&root.innerText)blocks.push({id:'s0',kind:'text',text:txt(root.innerText,20000),links:[]});
 var imgs=[],is=root.querySelectorAll('img[src]');for(var q=0;q<is.length&&imgs.length<30;q++)if(is[q].alt)imgs.push({alt:txt(is[q].alt,80),url:is[q].src});
 var f=M.facts();return {url:location.href,title:document.title,blocks:blocks,images:imgs,frames:f.frames,password:f.password};};
M.lazyStart=function(){var h=document.documentElement.scrollHeight;if(h<=innerHeight+10)return null;var tok=scrollY;var y=scrollY;var step=function(){y+=innerHeight;scrollTo(0,y);if(y<document.documentElement.scrollHeight-innerHeight)setTimeout(step,120);};step();return tok;};
M.lazyEnd=function(tok){scrollTo(0,parseInt(tok,10)||0);return true;};
M.signature=function(){var b=document.body;return (b?b.innerText.length:0)+':'+document.getElementsByTagName('*').length;};
M.navStatus=function(){try{var e=performance.getEntriesByType('navigation')[0];return e&&e.responseStatus?e.responseStatus:null;}catch(x){return null;}};
M.downloadName=function(u){var as=document.querySelectorAll('a[download]');for(var i=0;i<as.length;i++)if(as[i].href===u)return as[i].getAttribute('download')||null;return null;};
M.blob=function(tok,u,max){fetch(u).then(function(r){return r.blob();}).then(function(b){if(b.size>max){__mikaHost.post(tok,JSON.stringify({error:'the file is larger than the limit'}));return;}var fr=new FileReader();fr.onload=function(){var s=String(fr.result);__mikaHost.post(tok,JSON.stringify({data:s.slice(s.indexOf(',')+1),mime:b.type}));};fr.readAsDataURL(b);})
 .catch(function(e){__mikaHost.post(tok,JSON.stringify({error:String(e)}));});return true;};
window.__mika=M;})();}
""".trimIndent().replace("\n", "")
    }
}
