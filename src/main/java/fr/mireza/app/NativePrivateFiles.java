/*
 * Copies a file held as a Blob in the page's window.__lipProtectedExport into a document the user
 * picks, one chunk at a time, while the same page and session cookie stay in place. begin reads
 * the Blob's metadata by script, checks it with PrivateFilePolicy and opens the create-document
 * picker. result then starts a worker thread that pulls each chunk through query and chunk and
 * writes it to the chosen URI. samePage rechecks the page URL and cookie captured in begin before
 * each step, and finish clears the shared state and removes the page's export object.
 */
package fr.mireza.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Streams one protected attachment at a time from WebView memory into a user-chosen document. */
final class NativePrivateFiles {
    /**
     * Request code for the create-document picker opened in begin.
     */
    static final int SAVE_PRIVATE = 204;
    private final Activity activity; private final WebView web;
    private volatile boolean closed;
    /**
     * busy allows one export at a time; id, page, cookie and size are set in begin and then read
     * by samePage and the worker thread.
     */
    private volatile boolean busy; private String id; private String page; private String cookie; private int size;
    NativePrivateFiles(Activity activity, WebView web) { this.activity = activity; this.web = web; }
    /**
     * True only while not closed, the WebView still shows the URL captured in begin, that URL
     * still passes the messages policy, and its cookie string is unchanged, so a navigation or a
     * session change stops the export.
     */
    private boolean samePage() { return !closed && Objects.equals(page, web.getUrl()) && NativeFeaturePolicy.messages(web.getUrl()) && Objects.equals(cookie, CookieManager.getInstance().getCookie(page)); }
    private JSONObject json(String value) throws JSONException {
        // evaluateJavascript hands back the script result JSON-encoded, so a JSON.stringify result
        // arrives as a quoted string and is parsed a second time; null or any other type yields
        // null.
        Object parsed=new JSONTokener(value==null?"null":value).nextValue();
        if(parsed==JSONObject.NULL)return null; if(parsed instanceof String)return new JSONObject((String)parsed);
        return parsed instanceof JSONObject ? (JSONObject)parsed : null;
    }
    private void notice(String message) { if(!closed)Toast.makeText(activity,message,Toast.LENGTH_LONG).show(); }
    /**
     * Page and cookie are captured before the script runs so its callback can detect a change; the
     * script returns null unless the export object holds a Blob.
     */
    void begin(){ if(closed||busy||!NativeFeaturePolicy.messages(web.getUrl())) return; busy=true; page=web.getUrl(); cookie=CookieManager.getInstance().getCookie(page); web.evaluateJavascript("(function(){var e=window.__lipProtectedExport;return e&&e.blob instanceof Blob?JSON.stringify({id:e.id,name:e.name,mime:e.blob.type,bytes:e.blob.size}):null})()",value->{
        // Every failed check throws, so the catch resets state and shows the notice; MAX_BYTES
        // keeps bytes within int range for getInt.
        try { JSONObject meta=json(value); if(!samePage()||meta==null||!PrivateFilePolicy.allowed(meta.optString("id"),meta.optString("mime"),meta.optLong("bytes")))throw new IOException(); id=meta.getString("id"); size=meta.getInt("bytes");
            Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(meta.getString("mime")).putExtra(Intent.EXTRA_TITLE,PrivateFilePolicy.fileName(meta.optString("name")));
            activity.startActivityForResult(intent,SAVE_PRIVATE);
        } catch(Exception error){finish();notice("Ce fichier ne peut pas être enregistré. Réouvrez-le dans Messages.");}
    }); }
    private String query(int offset)throws Exception{
        // The script must run on the UI thread, while the calling worker waits up to 10 seconds
        // for its callback.
        CompletableFuture<String> future=new CompletableFuture<>(); activity.runOnUiThread(()->{
            if(!samePage()){future.completeExceptionally(new IOException("Page changed"));return;}
            // Each poll returns the stored part when its offset matches; otherwise it starts one
            // slice read of CHUNK_BYTES, uses reading so the same offset is not started twice, and
            // returns null. The read stores base64 data or an error in e.part. Bytes go to
            // fromCharCode in blocks of 32768 to keep apply's argument count bounded.
            String script="(function(){var e=window.__lipProtectedExport;if(!e||e.id!"+"=="+JSONObject.quote(id)+")return JSON.stringify({error:true});var p=e.part;if(p&&p.offset"+"==="+offset+")return JSON.stringify(p);if(e.reading!"+"=="+offset+"){e.reading="+offset+";e.blob.slice("+offset+","+(offset+PrivateFilePolicy.CHUNK_BYTES)+").arrayBuffer().then(function(b){var a=new Uint8Array(b),s='';for(var i=0;i<a.length;i+=32768)s+=String.fromCharCode.apply(null,a.subarray(i,i+32768));e.part={offset:"+offset+",data:btoa(s)};e.reading=-1;}).catch(function(){e.part={offset:"+offset+",error:true};e.reading=-1;});}return null})()";
            web.evaluateJavascript(script,future::complete);
        }); return future.get(10,TimeUnit.SECONDS);
    }
    private byte[] chunk(int offset)throws Exception{
        // Polls every 20 ms while the script returns null, for at most 15 seconds per chunk.
        long deadline=System.currentTimeMillis()+15000; while(!closed&&System.currentTimeMillis()<deadline){ JSONObject part=json(query(offset)); if(part==null){Thread.sleep(20);continue;}
            // A full 131072-byte chunk needs 174764 base64 characters, so 180000 leaves room while
            // still bounding the input.
            if(part.optBoolean("error"))throw new IOException("Read failed"); String encoded=part.optString("data",""); if(part.optInt("offset",-1)!=offset||encoded.length()>180000||!encoded.matches("[A-Za-z0-9+/]*={0,2}"))throw new IOException("Invalid chunk");
            // Every chunk but the last must be exactly CHUNK_BYTES; with size 300000 the chunk at
            // offset 262144 must be 37856 bytes.
            byte[] data=Base64.decode(encoded,Base64.DEFAULT); if(data.length!=Math.min(PrivateFilePolicy.CHUNK_BYTES,size-offset))throw new IOException("Invalid length"); return data; }
        throw new IOException("Read timeout");
    }
    void result(int code,Intent data){
        // A cancelled picker or a changed page clears the export without a notice; only content
        // URIs are written.
        if(!busy){return;} if(code!=Activity.RESULT_OK||data==null||data.getData()==null||!samePage()){finish();return;} Uri uri=data.getData(); if(!"content".equals(uri.getScheme())){finish();notice("Emplacement non autorisé.");return;}
        // The write runs off the UI thread because chunk blocks on UI-thread callbacks; mode wt
        // truncates existing content, and finish plus the notice go back to the UI thread.
        new Thread(()->{boolean ok=false; try(OutputStream out=activity.getContentResolver().openOutputStream(uri,"wt")){if(out==null)throw new IOException(); for(int offset=0;offset<size;){byte[] bytes=chunk(offset);out.write(bytes);offset+=bytes.length;}out.flush();ok=true;}catch(Exception ignored){} boolean saved=ok; activity.runOnUiThread(()->{finish();notice(saved?"Fichier enregistré sur votre appareil.":"L’enregistrement a été interrompu. Réessayez.");});},"lip-protected-export").start();
    }
    /**
     * The page object is deleted only if it still carries the same id, so a newer export set by
     * the page is left alone.
     */
    private void finish(){ String previous=id; id=null; busy=false; if(!closed&&previous!=null)web.evaluateJavascript("if(window.__lipProtectedExport&&window.__lipProtectedExport.id"+"==="+JSONObject.quote(previous)+")delete window.__lipProtectedExport",null); }
    /**
     * finish runs while closed is still false, so it can still remove the page object.
     */
    void close(){finish();closed=true;}
}
