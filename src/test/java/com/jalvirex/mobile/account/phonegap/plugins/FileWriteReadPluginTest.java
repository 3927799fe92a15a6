/*
 * Tests FileWriteReadPlugin through PluginHostExample. A write stores client_id in a file on
 * external storage. A read of a missing file falls back to a manifest metadata value and creates
 * the file again. Missing parameters produce error messages.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import static com.jalvirex.mobile.account.phonegap.plugins.PluginHostExample.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.api.CallbackContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileWriteReadPluginTest {
    private final Activity activity = PluginHostExample.activity();

    /**
     * Every call uses metaName CLIENT_ID, the metadata key that the read falls back to.
     */
    private CallbackContext call(String clientId, String type, String fileName) throws Exception {
        return execute(new FileWriteReadPlugin(), activity, "[{client_id:'" + clientId + "',type:'" + type
                + "',fileName:'" + fileName + "',metaName:'CLIENT_ID'}]");
    }

    @Test
    public void writesClientIdAndReadsItFromManifest() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "client.txt");
        assertEquals(true, call("123", "write", "client.txt").ok);
        assertEquals("123", new String(Files.readAllBytes(file.toPath())));

        // Deleting the file forces the read to take its value from the manifest. The test expects
        // "008", and the file must exist again afterwards.
        file.delete();
        CallbackContext read = call("", "read", "client.txt");
        assertEquals("{\"client_id\":\"008\"}", read.message.toString());
        assertTrue(file.exists());
    }

    @Test
    public void rejectsMissingParameters() throws Exception {
        assertEquals("参数type不能为空", call("1", "", "a.txt").message);
        assertEquals("参数fileName不能为空", call("1", "read", "").message);
        // A write with an empty client_id must fail the callback, not only set its message.
        CallbackContext write = call("", "write", "a.txt");
        assertEquals(false, write.ok);
        assertEquals("参数client_id不能为空", write.message);
    }
}
