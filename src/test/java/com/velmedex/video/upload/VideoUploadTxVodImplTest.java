/*
 * Exercises VideoUploadTxVodImpl as its calling screen would. Each test fetches a VOD signature
 * from the stub server and builds the uploader from its appid and signature, then uploads temp
 * files of random bytes while recording every callback. Progress values and success or failure
 * events gather in lists and the last bean in result. Tests poll with until and then check that
 * each returned URL serves the original bytes.
 */
package com.velmedex.video.upload;

import static com.velmedex.StubServerRule.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.velmedex.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Plays the publishing screen, the caller of VideoUploadTxVodImpl. */
@RunWith(RobolectricTestRunner.class)
public class VideoUploadTxVodImplTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * Callbacks append here, so duplicated or out-of-order events show up in the assertions.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private VideoUploadBean result;

    private final VideoUploadCallback callback = new VideoUploadCallback() {
        @Override
        public void onProgress(int p) {
            progress.add(p);
        }

        @Override
        public void onSuccess(VideoUploadBean bean) {
            result = bean;
            events.add("success");
        }

        @Override
        public void onFailure() {
            events.add("failure");
        }
    };

    private static File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable, and files of different sizes differ.
        new Random(size).nextBytes(bytes);
        // Each file gets its own temp directory, so reusing a name such as c.jpg never overwrites
        // another file.
        File file = new File(Files.createTempDirectory("upload").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static VideoUploadTxVodImpl publisher(String signature) throws Exception {
        JSONObject sign = StubServerRule.post("/appapi/upload/getVodSign", "uid=101&token=tk101").getJSONArray("info").getJSONObject(0);
        // With null the server's signature is used; any other string replaces it, so a refused
        // signature can be tested.
        return new VideoUploadTxVodImpl(sign.getString("appid"), signature == null ? sign.getString("signature") : signature);
    }

    private static void assertServed(File file, String url) throws Exception {
        assertArrayEquals(Files.readAllBytes(file.toPath()), StubServerRule.get(url));
    }

    @Test
    public void uploadsVideoWithCoverThenWatermarkVideo() throws Exception {
        File video = file("v.mp4", 600_000), cover = file("c.jpg", 50_000), water = file("w.mp4", 300_000);
        publisher(null).upload(new VideoUploadBean(video, cover, water), callback);
        until(() -> !events.isEmpty());

        assertEquals(List.of("success"), events);
        assertServed(video, result.getResultVideoUrl());
        assertServed(cover, result.getResultImageUrl());
        assertServed(water, result.getResultWaterVideoUrl());
        // Progress may repeat values but never goes down across both stages.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        // the main stage weighs 650 of 950 bytes: it ends at 68, the watermark stage goes on to 99
        assertTrue(progress.toString(), progress.contains(68) && progress.get(progress.size() - 1) >= 99);
    }

    @Test
    public void videoAloneSucceedsAfterOneStage() throws Exception {
        File video = file("v.mp4", 100_000);
        publisher(null).upload(new VideoUploadBean(video, null, null), callback);
        until(() -> !events.isEmpty());
        assertEquals(List.of("success"), events);
        assertServed(video, result.getResultVideoUrl());
        assertNull(result.getResultWaterVideoUrl());
        // With a single stage, progress ends at exactly 100 and no watermark URL is returned.
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void missingVideoFailsAtOnceAndRefusedSignatureFails() throws Exception {
        publisher(null).upload(new VideoUploadBean(new File("/nonexistent.mp4"), null, null), callback);
        // A missing file fails synchronously, so no polling is needed before the check.
        assertEquals(List.of("failure"), events);

        events.clear();
        // The server refuses a forged signature, and that failure arrives asynchronously.
        publisher("forged").upload(new VideoUploadBean(file("v.mp4", 1000), null, null), callback);
        until(() -> !events.isEmpty());
        assertEquals(List.of("failure"), events);
    }

    @Test
    public void cancelLeavesNoCallback() throws Exception {
        VideoUploadTxVodImpl publisher = publisher(null);
        publisher.upload(new VideoUploadBean(file("v.mp4", 2_000_000), null, file("w.mp4", 1_000_000)), callback);
        // Cancelled right after starting; the loop idles the main looper every 50 ms for 1.5 s so
        // any posted callback would be delivered and caught.
        publisher.cancel();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(events.isEmpty() && progress.isEmpty());
    }

    @Test
    public void imageAudioAndVideoWithImageHandBackTheirUrls() throws Exception {
        VideoUploadTxVodImpl publisher = publisher(null);
        File image = file("c.jpg", 2000), audio = file("a.mp3", 3000), video = file("v.mp4", 4000), cover = file("c.jpg", 500);
        // Each upload ends in one callback, so the event count tells when the next upload can
        // start.
        publisher.uploadImage(image, callback);
        until(() -> events.size() == 1);
        assertServed(image, result.getResultImageUrl());
        publisher.uploadAudio(audio, callback);
        until(() -> events.size() == 2);
        // An audio upload reports its URL through the video URL field.
        assertServed(audio, result.getResultVideoUrl());
        publisher.uploadVideoWithImage(video, cover, callback);
        until(() -> events.size() == 3);
        assertEquals(List.of("success", "success", "success"), events);
        assertServed(video, result.getResultVideoUrl());
        assertServed(cover, result.getResultImageUrl());
    }
}
