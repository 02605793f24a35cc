/*
 * Turns an incoming share intent into a payload of optional text plus up to eight files, each read
 * fully and Base64-encoded, and hands it to the web layer. handleShareIntent stores the payload in
 * a static slot and, if a plugin instance is loaded, also emits a shareReceived event.
 * consumePendingShare returns the slot and clears it, so a share that arrived before the web side
 * was listening can still be fetched. Only the latest share is kept: a newer one overwrites an
 * unconsumed one.
 */
package com.galdenex.zero;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

@CapacitorPlugin(name = "ZkmShare")
public class ZkmSharePlugin extends Plugin {
    /**
     * 25 MiB, or 26,214,400 bytes per file; a larger file is dropped whole, not truncated.
     */
    private static final int MAX_SHARE_BYTES = 25 * 1024 * 1024;
    /**
     * Static so a share can be stored before any plugin instance exists and can outlive one.
     */
    private static JSObject pendingShare = null;
    private static ZkmSharePlugin activeInstance = null;

    @Override
    public void load() {
        super.load();
        activeInstance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the field only if it still points here, so a newer instance registered by a later
        // load stays registered.
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.handleOnDestroy();
    }

    public static void handleShareIntent(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return;
        }

        JSObject payload = new JSObject();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Whitespace-only text is left out.
        if (text != null && !text.trim().isEmpty()) {
            payload.put("text", text);
        }

        JSArray files = new JSArray();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                JSObject entry = readUriAsBase64(context, uri, intent.getType());
                if (entry != null) files.put(entry);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                for (Uri uri : uris) {
                    if (uri == null) continue;
                    JSObject entry = readUriAsBase64(context, uri, intent.getType());
                    if (entry != null) files.put(entry);
                    // The cap counts accepted files, not URIs tried: if the second of ten URIs is
                    // too large, the loop stops after the ninth URI with eight files.
                    if (files.length() >= 8) break;
                }
            }
        }

        if (files.length() > 0) payload.put("files", files);
        // When nothing usable was shared, any earlier pending share stays untouched and no event
        // fires.
        if (!payload.has("text") && files.length() == 0) return;

        pendingShare = payload;
        ZkmSharePlugin inst = activeInstance;
        if (inst != null) {
            // The final true asks Capacitor to keep the event for listeners that register later.
            inst.notifyListeners("shareReceived", payload, true);
        }
    }

    /**
     * The MIME type comes from the resolver, then from the intent type, then falls back to
     * octet-stream. Any read error or an oversized file returns null, which the caller skips.
     */
    private static JSObject readUriAsBase64(Context context, Uri uri, String fallbackMime) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String mime = resolver.getType(uri);
            if (mime == null || mime.isEmpty()) mime = fallbackMime;
            if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
            String filename = resolveDisplayName(resolver, uri, mime);

            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                int total = 0;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Checked before writing, so the buffer never holds more than the limit.
                    if (total > MAX_SHARE_BYTES) return null;
                    out.write(buffer, 0, read);
                }

                JSObject file = new JSObject();
                file.put("filename", filename);
                file.put("mime", mime);
                // The raw byte count, before Base64 makes the encoded data about a third larger.
                file.put("size", total);
                file.put("dataB64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                return file;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers the provider's display name; otherwise builds a timestamped name whose extension is
     * chosen from the MIME type, such as "image/png" giving ".png" and anything unmatched giving
     * ".bin".
     */
    private static String resolveDisplayName(ContentResolver resolver, Uri uri, String mime) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String value = cursor.getString(idx);
                    if (value != null && !value.trim().isEmpty()) return value;
                }
            }
        } catch (Exception ignored) {}

        String ext = "bin";
        if (mime.startsWith("image/jpeg")) ext = "jpg";
        else if (mime.startsWith("image/png")) ext = "png";
        else if (mime.startsWith("image/webp")) ext = "webp";
        else if (mime.startsWith("video/mp4")) ext = "mp4";
        else if (mime.equals("application/pdf")) ext = "pdf";
        return "geteilt_" + System.currentTimeMillis() + "." + ext;
    }

    @PluginMethod
    public void consumePendingShare(PluginCall call) {
        JSObject out = new JSObject();
        if (pendingShare != null) {
            out.put("hasShare", true);
            out.put("share", pendingShare);
            // Cleared so each share is returned by this method only once.
            pendingShare = null;
        } else {
            out.put("hasShare", false);
        }
        call.resolve(out);
    }
}
