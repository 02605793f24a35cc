/*
 * Feeds share intents to MainActivity, at launch and while running, then reads them back through
 * the ZkmShare plugin. offer serves a URI's bytes through Robolectric's ShadowContentResolver and,
 * when given a name, a cursor for the display-name query. The tests cover a share sent to a late
 * listener, a pending share consumed once, the eight-file cap with unnamed files named, and blank
 * shares leaving the earlier one pending.
 */
package com.galdenex.zero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppHarness {
    /** A provider's file: its bytes and, unless null, its display name. */
    private static Uri offer(String path, String name, byte[] data) {
        Uri uri = Uri.parse("content://com.example.files/" + path);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStream(uri, new ByteArrayInputStream(data));
        if (name != null) {
            // The cursor has one row, with DISPLAY_NAME as column 0 and -1 for every other column;
            // getString returns the name whatever the index.
            resolver.setCursor(uri, new BaseCursor() {
                @Override
                public boolean moveToFirst() {
                    return true;
                }

                @Override
                public int getColumnIndex(String column) {
                    return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1;
                }

                @Override
                public String getString(int index) {
                    return name;
                }

                @Override
                public void close() {}
            });
        }
        return uri;
    }

    private static Intent send(String text, Uri stream) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, text);
        return stream == null ? intent : intent.putExtra(Intent.EXTRA_STREAM, stream);
    }

    private JSONObject consume() throws Exception {
        return call("ZkmShare", "consumePendingShare", "{}");
    }

    @Test
    public void shareAtLaunchIsSentAsRetainedEvent() throws Exception {
        start(send("hallo", offer("photo", "photo.png", new byte[] {1, 2, 3})));
        // The listener is added after launch yet still gets the share as data, so the event is
        // kept for listeners that come late.
        JSONObject share = call("ZkmShare", "addListener", "{\"eventName\":\"shareReceived\"}");
        assertEquals("hallo", share.getString("text"));
        JSONObject file = share.getJSONArray("files").getJSONObject(0);
        assertEquals("photo.png", file.getString("filename"));
        assertEquals("image/png", file.getString("mime"));
        assertEquals(3, file.getInt("size"));
        // size is the 3 bytes offered, and dataB64 holds those bytes Base64-encoded.
        assertEquals("AQID", file.getString("dataB64"));
    }

    @Test
    public void pendingShareIsConsumedOnce() throws Exception {
        start(send("einmal", null));
        JSONObject first = consume();
        assertTrue(first.getBoolean("hasShare"));
        assertEquals("einmal", first.getJSONObject("share").getString("text"));
        assertFalse(consume().getBoolean("hasShare"));
    }

    @Test
    public void sharesWhileRunningKeepEightUsableFilesAndNameUnnamedOnes() throws Exception {
        start(launcher());
        ArrayList<Uri> uris = new ArrayList<>();
        // One byte over 25 MiB. The expected result leaves this file out, so it takes none of the
        // eight places.
        uris.add(offer("huge", "huge.bin", new byte[25 * 1024 * 1024 + 1]));
        uris.add(offer("unnamed", null, new byte[] {7}));
        for (int i = 0; i < 8; i++) uris.add(offer("f" + i, "f" + i + ".png", new byte[] {(byte) i}));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        // Ten files are offered. Without huge, nine remain, and the cap keeps the unnamed file and
        // f0 to f6 in order, dropping f7.
        JSONArray files = consume().getJSONObject("share").getJSONArray("files");
        assertEquals(8, files.length());
        // A file with no display name gets geteilt_ plus digits, ending in .png.
        assertTrue(files.getJSONObject(0).getString("filename").matches("geteilt_\\d+\\.png"));
        assertEquals("f6.png", files.getJSONObject(7).getString("filename"));

        // Blank text and no file leave the earlier share pending.
        controller.newIntent(send("text zuerst", null));
        // Whitespace-only text with no file counts as blank.
        controller.newIntent(send("  ", null));
        assertEquals("text zuerst", consume().getJSONObject("share").getString("text"));
    }
}
