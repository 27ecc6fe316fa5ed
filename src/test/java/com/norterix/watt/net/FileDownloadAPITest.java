/*
 * Tests FileDownloadAPI against a local FileStoreServer that accepts the token "tk": listing
 * pictures and media filtered by device key, downloading a picture's bytes, and rejecting an
 * unknown token with 401. The results are read straight after each call, so the callbacks must
 * have run before the calls return.
 */
package com.norterix.watt.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garvira.standin.FileStoreServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileDownloadAPITest {
    @Test
    public void listsAndDownloadsTheFilesOfOneDevice() throws Exception {
        FileStoreServer store = new FileStoreServer().start();
        store.tokens.add("tk");
        // Fills 300 bytes with i cast to byte; the cast wraps at 256, so byte 256 is 0 again.
        byte[] pic = new byte[300];
        for (int i = 0; i < pic.length; i++) pic[i] = (byte) i;
        store.addImage("a.jpg", "KH1", 1000, pic);
        // The second image belongs to KH2, so listing KH1 must return only a.jpg.
        store.addImage("b.jpg", "KH2", 1000, pic);
        store.addMedia("v1", "KH1", 2000, 12, 1, 300, 2, new byte[500]);
        FileDownloadAPI api = new FileDownloadAPI();
        api.setBaseUrl(store.baseUrl());

        Object[] got = new Object[2];
        api.getPicList(1, "tk", "KH1", 0, 0, 10, 0, (list, code, reason) -> got[0] = list);
        List<PictureEntity> pics = (List<PictureEntity>) got[0];
        assertEquals(1, pics.size());
        assertEquals("a.jpg", pics.get(0).getName());

        api.getMediaInfoList(1, "tk", "KH1", 0, 0, 10, 0, (list, code, reason) -> got[1] = list);
        MediaInfoEntity media = ((List<MediaInfoEntity>) got[1]).get(0);
        assertEquals("v1", media.name);
        assertEquals(12, media.duration);
        assertEquals(300, media.frames);

        Map.Entry<String, byte[]> e = api.downloadPicture(1, "tk", "KH1", "a.jpg");
        assertArrayEquals(pic, e.getValue());

        int[] code = new int[1];
        // An unknown token gives a null list, which replaces the earlier list in got[0], and code
        // 401.
        api.getPicList(1, "wrong", "KH1", 0, 0, 10, 0, (list, c, reason) -> { got[0] = list; code[0] = c; });
        assertNull(got[0]);
        assertEquals(401, code[0]);
        store.stop();
    }
}
