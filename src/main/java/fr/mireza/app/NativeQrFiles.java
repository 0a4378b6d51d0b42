/*
 * Fetches the signed-in user's profile QR PNG from the endpoint NativeFeaturePolicy gives for the
 * page, sending the WebView's cookie, and then either shares it through a FileProvider URI or
 * saves it to a document the user picks. begin downloads and checks the image on a worker thread
 * and writes it to a temp file in the qr-share cache folder. Back on the UI thread it rechecks the
 * page, cookie and host before calling share or save. save keeps the file in pending until result
 * copies it with NativeQrTransfer. Each step is reported both as a toast and as a
 * lip:native-qr-result event in the page, and busy blocks a second export meanwhile.
 */
package fr.mireza.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Exports only a profile QR returned by LIP for the already authenticated WebView. */
final class NativeQrFiles {
    static final int SAVE_QR = 203;
    private final Activity activity; private final WebView web;
    /**
     * pending holds the temp file from save until result or close consumes it.
     */
    private volatile boolean closed; private boolean busy; private File pending;
    NativeQrFiles(Activity activity, WebView web){ this.activity=activity; this.web=web; }
    /**
     * Stage and message are JSON-quoted so they enter the script as string literals.
     */
    private void notice(String stage, String message){ if(closed)return; Toast.makeText(activity,message,Toast.LENGTH_LONG).show(); web.evaluateJavascript("window.dispatchEvent(new CustomEvent('lip:native-qr-result',{detail:{stage:"+JSONObject.quote(stage)+",message:"+JSONObject.quote(message)+"}}))",null); }
    /**
     * Redirects are disabled so the cookie goes only to this endpoint. The response must be a 200
     * PNG declared at most 262144 bytes, and the read loop enforces the same cap when no length is
     * sent and getContentLengthLong returns -1.
     */
    void begin(String mode){ if(closed||busy)return; String page=web.getUrl(); if(!NativeFeaturePolicy.messages(page))return; String endpoint=NativeFeaturePolicy.qrEndpoint(page); String cookie=CookieManager.getInstance().getCookie(endpoint); busy=true; notice("loading","Préparation de votre QR code…"); new Thread(()->{ File file=null; HttpsURLConnection connection=null; try{ connection=(HttpsURLConnection)new URL(endpoint).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setRequestProperty("Accept","image/png"); if(cookie!=null)connection.setRequestProperty("Cookie",cookie); if(connection.getResponseCode()!=200||connection.getContentType()==null||!connection.getContentType().startsWith("image/png")||connection.getContentLengthLong()>262_144)throw new IOException("QR unavailable"); byte[] png;try(InputStream input=connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];for(int read;(read=input.read(buffer))!=-1;){if(output.size()+read>262_144)throw new IOException("Too large");output.write(buffer,0,read);}png=output.toByteArray();}
// Decoding to a Bitmap confirms the bytes form an image; the bitmap is released at once because
// only the raw bytes are kept.
NativeFeaturePolicy.validatePng(png); Bitmap bitmap=BitmapFactory.decodeByteArray(png,0,png.length); if(bitmap==null)throw new IOException("Invalid PNG"); bitmap.recycle();
 // Files in qr-share older than 86400000 ms, one day, are removed here; shared files are not
 // deleted after share, so this sweep keeps them from piling up.
 File directory=new File(activity.getCacheDir(),"qr-share"); if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Cache unavailable"); File[] existing=directory.listFiles(); if(existing!=null)for(File old:existing)if(old.lastModified()<System.currentTimeMillis()-86_400_000L)old.delete(); file=File.createTempFile("profil-lip-",".png",directory);
 // If the view closed, the page left the messages area or its host, or the cookie changed during
 // the download, the file is deleted and busy cleared without any notice.
 try(OutputStream output=new FileOutputStream(file)){output.write(png);} final File ready=file; activity.runOnUiThread(()->{ if(closed||!NativeFeaturePolicy.messages(web.getUrl())||!Objects.equals(cookie,CookieManager.getInstance().getCookie(endpoint))||!Uri.parse(page).getHost().equals(Uri.parse(web.getUrl()).getHost())){ready.delete();busy=false;return;} if("share".equals(mode))share(ready);else save(ready);}); }catch(Exception error){ if(file!=null)file.delete(); activity.runOnUiThread(()->{busy=false;notice("error","Le QR code n’a pas pu être préparé. Vérifiez votre connexion et votre session.");}); }finally{ if(connection!=null)connection.disconnect(); }},"lip-qr-export").start(); }
    private void save(File file){ pending=file; Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE,"mon-profil-lip.png");
        // On success the file and busy stay set until result; if no picker exists they are
        // released here.
        try{activity.startActivityForResult(intent,SAVE_QR);notice("choosing","Choisissez où enregistrer le PNG.");}catch(ActivityNotFoundException error){file.delete();pending=null;busy=false;notice("error","Aucun sélecteur de fichiers n’est disponible sur cet appareil.");} }
    /**
     * getUriForFile throws IllegalArgumentException for a file outside the provider's configured
     * paths, which the RuntimeException catch handles.
     */
    private void share(File file){ try{Uri uri=FileProvider.getUriForFile(activity,activity.getPackageName()+".qrfiles",file);
            Intent intent=new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,uri).putExtra(Intent.EXTRA_SUBJECT,"Mon profil Les Instants Partagés").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // busy is cleared once the chooser opens; the file stays in the cache for the
            // receiving app until the age sweep in begin.
            intent.setClipData(ClipData.newRawUri("QR code LIP",uri));activity.startActivity(Intent.createChooser(intent,"Partager mon QR code"));notice("share-menu","Menu de partage Android ouvert.");}catch(RuntimeException error){file.delete();notice("error","Le partage Android n’est pas disponible. Essayez d’enregistrer le PNG.");}finally{busy=false;} }
    /**
     * pending is taken and cleared first, so a repeated result finds nothing; a cancel or a
     * non-content URI deletes the file.
     */
    void result(int code,Intent data){ File file=pending;pending=null;if(file==null){busy=false;return;} if(code!=Activity.RESULT_OK||data==null||data.getData()==null){file.delete();busy=false;notice("cancelled","Enregistrement annulé.");return;} Uri uri=data.getData(); if(!"content".equals(uri.getScheme())){file.delete();busy=false;notice("error","Emplacement de fichier non autorisé.");return;}
        // The temp file is deleted whether the copy succeeds or fails.
        new Thread(()->{boolean saved=false;try{NativeQrTransfer.write(file,activity.getContentResolver().openOutputStream(uri,"wt"));saved=true;}catch(Exception error){}finally{file.delete();} boolean success=saved;activity.runOnUiThread(()->{busy=false;notice(success?"saved":"error",success?"QR code PNG enregistré.":"L’enregistrement n’a pas abouti. Réessayez.");});},"lip-qr-save").start(); }
    /**
     * Only the pending file is deleted here; a download still running sees closed later and
     * deletes its own file.
     */
    void close(){closed=true;if(pending!=null){pending.delete();pending=null;}}
}
