/*
 * Robolectric tests for the media store and partner messages; the sync cases need the S3 bucket to
 * be reachable. Each test launches and loads the page, points baseDir at the media store folder
 * under the external cache and builds its own S3 client to seed or inspect the bucket. Page
 * messages start work whose effects are checked on disk and in the replies. For syncs, runSync
 * runs the started intent service by hand on the test thread.
 */
package com.calvinex.destressify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calvinex.destressify.services.mediastore.MediaStoreSyncService;
import com.calvinex.destressify.util.DestressifyS3Client;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/** The S3 tests need the stand-in server: stubs/s3proxy/with-s3proxy.sh runs them beside it. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreTest {

    /**
     * Same bucket name as MediaStoreSyncService, so objects seeded here are the ones the sync
     * lists.
     */
    private static final String BUCKET = "destressify-qa";

    private Page page;
    private File baseDir;
    private DestressifyS3Client s3;

    @Before
    public void launch() throws Exception {
        page = Page.launch(null).load();
        // The same folder that MediaStoreProvider serves: the external cache dir plus MediaStore.
        baseDir = new File(page.activity.getExternalCacheDir(), "MediaStore");
        s3 = new DestressifyS3Client(page.activity, "YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_ACCESS_KEY");
    }

    /** Runs the sync that the page's request started, as the device would. */
    private void runSync() {
        // Takes the intent the page's message started and checks that it targets the sync service.
        // It then creates the service and runs handleIntent on this thread, so the sync has
        // finished before the assertions.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaStoreSyncService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(MediaStoreSyncService.class, intent).create().handleIntent();
        Page.idle();
    }

    private File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String image(String path, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Returns the media store url of the written PNG, e.g. <mediastore:url>/images/source.png,
        // the form the page passes in its messages.
        File file = new File(baseDir, path);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return page.settings.getString("mediastore:url") + "/" + path;
    }

    private String folder() {
        // A random folder per call keeps tests from seeing each other's objects in the shared
        // bucket.
        return "packs/" + UUID.randomUUID();
    }

    @Test
    public void bundledContentStandsInTheMediaStoreAndIsIndexed() throws Exception {
        File partner = new File(baseDir, "partners/DESTRESSIFY/partner.json");
        // The bundled partner.json is already on disk after launch, and its index entry's size and
        // modified match the file.
        assertTrue(new String(Files.readAllBytes(partner.toPath()), "UTF-8").contains("\"DESTRESSIFY\""));
        JSONObject entry = page.last("mediastore:index").getJSONObject("partners/DESTRESSIFY/partner.json");
        assertEquals(partner.length(), entry.getLong("size"));
        assertEquals(partner.lastModified(), entry.getLong("modified"));

        write(new File(baseDir, "media/new.mp3"), new byte[] { 1, 2, 3 });
        // Sending media_content_changed by hand makes the store send a fresh index that includes
        // the new 3-byte file.
        LocalBroadcastManager.getInstance(page.activity).sendBroadcast(new Intent("media_content_changed"));
        Page.idle();
        assertEquals(3, page.last("mediastore:index").getJSONObject("media/new.mp3").getLong("size"));
    }

    @Test
    public void aFileIsReadThroughTheMediaStoreUrl() throws Exception {
        byte[] bytes = "calm".getBytes("UTF-8");
        write(new File(baseDir, "media/a b.txt"), bytes);
        // The space is percent-encoded in the url; the provider builds the file from the decoded
        // path, so "a b.txt" is found.
        Uri uri = Uri.parse(page.settings.getString("mediastore:url") + "/media/a%20b.txt");
        InputStream in = page.activity.getContentResolver().openInputStream(uri);
        byte[] read = new byte[16];
        assertEquals(bytes.length, in.read(read));
        in.close();
        assertEquals("calm", new String(read, 0, bytes.length, "UTF-8"));
    }

    @Test
    public void pinnedContentIsDownloadedAndIndexed() throws Exception {
        String folder = folder();
        File source = write(new File(page.activity.getCacheDir(), "a.txt"), "A".getBytes("UTF-8"));
        // Two objects under the pinned folder, one of them nested, and one under a second random
        // folder that is not pinned.
        s3.upload(folder + "/a.txt", source, BUCKET);
        s3.upload(folder + "/deep/b.txt", source, BUCKET);
        s3.upload(folder() + "/other.txt", source, BUCKET);

        page.post("mediastore:set_pinned_content", "{\"items\":[{\"key\":\"" + folder + "\"}]}");
        runSync();
        assertEquals(1, page.received("mediastore:sync_start").size());
        assertEquals(1, page.received("mediastore:sync_complete").size());
        assertEquals("A", new String(Files.readAllBytes(new File(baseDir, folder + "/deep/b.txt").toPath()), "UTF-8"));
        JSONObject index = page.last("mediastore:index");
        assertTrue(index.has(folder + "/a.txt") && index.has(folder + "/deep/b.txt"));
        // Two index messages: the one from launch and the one sent after the download changed the
        // store.
        assertEquals(2, page.received("mediastore:index").size());

        // Nothing new: no download, so no new index.
        page.post("mediastore:set_pinned_content", "{\"items\":[{\"key\":\"" + folder + "\"}]}");
        // Same pins again: every object is current, so download returns false, no
        // media_content_changed is sent and the index count stays at two while sync_complete still
        // arrives.
        runSync();
        assertEquals(2, page.received("mediastore:index").size());
        assertEquals(2, page.received("mediastore:sync_complete").size());
    }

    @Test
    public void downloadSkipsCurrentFilesAndReplacesChangedOnes() throws Exception {
        String key = folder() + "/c.txt";
        s3.upload(key, write(new File(page.activity.getCacheDir(), "c.txt"), "original".getBytes("UTF-8")), BUCKET);
        S3ObjectSummary object = s3.listObjects(BUCKET, key).get(0);
        File target = new File(baseDir, key);

        // true when it writes, false when the local copy is current, and true again after the
        // contents change. "changed!" and "original" are both 8 bytes long, so the replacement
        // shows the check looks at more than the size.
        assertTrue(s3.download(object, target));
        assertFalse(s3.download(object, target));
        write(target, "changed!".getBytes("UTF-8"));
        assertTrue(s3.download(object, target));
        assertArrayEquals("original".getBytes("UTF-8"), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aProfileImageIsSavedAsAThumbnailAndUploaded() throws Exception {
        String key = "profiles/" + UUID.randomUUID() + ".png";
        // A 600x400 source must be saved under the key as 150x100, the same 3:2 ratio, and the
        // reply echoes the key.
        page.post("mediastore:set_profile_image", "{\"url\":\"" + image("images/source.png", 600, 400) + "\",\"key\":\"" + key + "\"}");
        assertEquals(key, page.last("mediastore:set_profile_image").getString("key"));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(baseDir, key).getPath(), bounds);
        assertEquals(150, bounds.outWidth);
        assertEquals(100, bounds.outHeight);

        // The save started a sync; running it uploads profiles/, and the uploaded object's size
        // matches the local thumbnail.
        runSync();
        List<S3ObjectSummary> uploaded = s3.listObjects(BUCKET, key);
        assertEquals(1, uploaded.size());
        assertEquals(new File(baseDir, key).length(), uploaded.get(0).getSize());
    }

    @Test
    public void aProfileImageThatIsNoImageOrOutlivesTheScreenCrashesNothing() throws Exception {
        // As on a device, data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A text file with a .png name: the set_profile_image post writes nothing under profiles/.
        write(new File(baseDir, "images/note.png"), "calm".getBytes("UTF-8"));
        String note = page.settings.getString("mediastore:url") + "/images/note.png";
        page.post("mediastore:set_profile_image", "{\"url\":\"" + note + "\",\"key\":\"profiles/note.png\"}");
        assertFalse(new File(baseDir, "profiles/note.png").exists());
        // Clears the started services so the next check reads only the sync started by the second
        // post.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // The screen goes while the image is saved: the upload still starts.
        page.postAndLeave("mediastore:set_profile_image", "{\"url\":\"" + image("images/source.png", 600, 400) + "\",\"key\":\"profiles/late.png\"}");
        assertTrue(new File(baseDir, "profiles/late.png").exists());
        // The upload intent carries the action synchronize.
        assertEquals("synchronize", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void rotateTurnsTheImageCounterClockwiseInPlace() throws Exception {
        String url = image("images/wide.png", 60, 40);
        // A 60x40 image turned counter-clockwise becomes 40x60, rewritten at the same path, and a
        // sync is started for it.
        page.post("mediastore:rotate", "{\"url\":\"" + url + "\"}");
        assertEquals(url, page.last("mediastore:rotate").getString("url"));

        Bitmap rotated = BitmapFactory.decodeFile(new File(baseDir, "images/wide.png").getPath());
        assertEquals(40, rotated.getWidth());
        assertEquals(60, rotated.getHeight());
        assertEquals("synchronize", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Not an image: nothing to turn, and the file stays as it was.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File note = write(new File(baseDir, "images/note.png"), "calm".getBytes("UTF-8"));
        page.post("mediastore:rotate", "{\"url\":\"" + page.settings.getString("mediastore:url") + "/images/note.png\"}");
        assertEquals("calm", new String(Files.readAllBytes(note.toPath()), "UTF-8"));
    }

    @Test
    public void partnerLoadRepliesWithThePartnersSettingsAndUrl() throws Exception {
        // With no key, partner:load answers for DESTRESSIFY from the bundled assets.
        page.post("partner:load", "{}");
        JSONObject reply = page.last("partner:load");
        assertEquals("DeStressify", reply.getJSONObject("settings").getString("name"));
        assertEquals("file:///android_asset/content/partners/DESTRESSIFY", reply.getString("url"));

        // A partner that exists only in the media store, under partners/ACME/mobile/, has its
        // settings read from there, yet the reply url is still the asset url for that key.
        write(new File(baseDir, "partners/ACME/mobile/partner.json"), "{\"name\":\"Acme\"}".getBytes("UTF-8"));
        page.post("partner:load", "{\"key\":\"ACME\"}");
        reply = page.last("partner:load");
        assertEquals("Acme", reply.getJSONObject("settings").getString("name"));
        assertEquals("file:///android_asset/content/partners/ACME", reply.getString("url"));
    }
}
