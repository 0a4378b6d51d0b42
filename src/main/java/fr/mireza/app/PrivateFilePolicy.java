/*
 * Rules for the protected-file export: which action starts it, which id, MIME type and size are
 * accepted, and how the suggested file name is cleaned.
 */
package fr.mireza.app;

final class PrivateFilePolicy {
    /**
     * CHUNK_BYTES, 131072, is the amount read per script poll.
     */
    static final int CHUNK_BYTES=128*1024, MAX_BYTES=20_000_000;
    static boolean action(String action,String page,boolean enabled,boolean started){
        return enabled&&started&&"lip-native://protected-file".equals(action)&&NativeFeaturePolicy.messages(page);
    }
    static boolean allowed(String id,String mime,long bytes){
        // id must be 36 characters of lowercase hex and hyphens, the length of UUID text.
        return id!=null&&id.matches("[0-9a-f-]{36}")&&bytes>0&&bytes<=MAX_BYTES&&mime!=null&&mime.matches("(?:image/(?:jpeg|png|webp)|audio/(?:mp4|webm|ogg|mpeg)|video/(?:mp4|webm)|application/(?:pdf|json))");
    }
    /**
     * Replaces control characters, slashes, backslashes and double quotes with _, strips leading
     * dots, then caps at 120 characters; "..a/b" becomes "a_b".
     */
    static String fileName(String value){String safe=(value==null?"fichier-lip":value.replaceAll("[\\p{Cntrl}/\\\\\"]", "_")).replaceFirst("^\\.+","");if(safe.isEmpty())return "fichier-lip";return safe.substring(0,Math.min(120,safe.length()));}
}
