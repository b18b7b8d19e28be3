/*
 * Robolectric tests for the video views found under the activity content after
 * JSBridge.initVideoPlayer: the first VideoView, ImageButton and SeekBar, looked up again before
 * each test. The tests cover downloading a URL into video_cache in the files directory and then
 * playing from there, failed downloads, and the pause, resume, seek, back and completion controls.
 * Results are read from the views, the VideoView shadow and await.
 */
package demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import layaair.game.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class VideoTest extends GameTestCase {
    private View content;
    private VideoView video;
    private ImageButton back;
    private SeekBar seekBar;

    @Before
    public void initOverlay() {
        JSBridge.initVideoPlayer();
        // idle runs the main looper so the overlay views exist before findViewById and the
        // searches below.
        idle();
        content = activity.findViewById(android.R.id.content);
        video = views(content, VideoView.class).get(0);
        back = views(content, ImageButton.class).get(0);
        seekBar = views(content, SeekBar.class).get(0);
    }

    @Test
    public void downloadsThenPlaysFromCache() throws Exception {
        // The first TextView under the content view is taken as the buffering label.
        TextView buffering = views(content, TextView.class).get(0);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.GONE, seekBar.getVisibility());
        assertEquals(View.GONE, buffering.getVisibility());
        assertEquals(R.drawable.mis_btn_back, shadowOf(back.getDrawable()).getCreatedFromResId());

        // A 20000-byte body with one non-zero byte, so the byte-for-byte comparison would catch a
        // truncated or blank copy.
        byte[] clip = new byte[20000];
        clip[7] = 42;
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(clip)));
            String url = server.url("/media/intro.mp4").toString();
            // The cache file takes its name from the last path segment of the URL.
            File cached = new File(activity.getFilesDir(), "video_cache/intro.mp4");
            JSBridge.playVideo(url);
            ShadowVideoView shadow = shadowOf(video);
            // waitFor keeps idling the main looper until the VideoView has a path, for up to ten
            // seconds.
            waitFor(() -> shadow.getVideoPath() != null);
            assertArrayEquals(clip, Files.readAllBytes(cached.toPath()));
            assertEquals(cached.getAbsolutePath(), shadow.getVideoPath());
            assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
            // The label ends at 100% and is hidden once playback starts.
            assertEquals("下载中100%", buffering.getText().toString());
            assertEquals(View.GONE, buffering.getVisibility());
            assertEquals(View.VISIBLE, video.getVisibility());
            assertEquals(View.VISIBLE, back.getVisibility());

            JSBridge.hideVideoWindow();
            idle();
            assertEquals(View.GONE, video.getVisibility());
            // An empty URL must leave the video hidden.
            JSBridge.playVideo("");
            idle();
            assertEquals(View.GONE, video.getVisibility());
            JSBridge.playVideo(url);
            idle();
            assertEquals(View.VISIBLE, video.getVisibility());
            // Replaying the same URL uses the cached file, so the server saw only the first
            // request.
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void reportsFailedDownloads() throws Exception {
        TextView buffering = views(content, TextView.class).get(0);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(404));
            // A 404 reports the fixed error text and leaves the buffering label hidden.
            JSBridge.playVideo(server.url("/gone.mp4").toString());
            assertEquals("视频播放失败", await("videoError"));
            assertEquals(View.GONE, buffering.getVisibility());

            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[20000]))
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            JSBridge.playVideo(server.url("/cut.mp4").toString());
            await("videoError");
            assertEquals(View.GONE, buffering.getVisibility());
            // A connection cut partway through the body also reports an error and leaves no
            // partial file in the cache.
            assertFalse(new File(activity.getFilesDir(), "video_cache/cut.mp4").exists());
        }
    }

    @Test
    public void controlsAndCallbacks() throws Exception {
        File cached = new File(activity.getFilesDir(), "video_cache/level.mp4");
        cached.getParentFile().mkdirs();
        // A pre-written cache file lets this URL play without any download.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        JSBridge.playVideo("http://localhost/level.mp4");
        idle();
        ShadowVideoView shadow = shadowOf(video);
        JSBridge.pauseVideo();
        idle();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        JSBridge.resumeVideo();
        idle();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // A touch on the video shows the seek bar.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        // User progress of 70 is expected to seek to position 70, and playback stays started after
        // tracking stops.
        seek.onProgressChanged(seekBar, 70, true);
        seek.onStopTrackingTouch(seekBar);
        assertEquals(70, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        back.performClick();
        // Back sends videoPlayEnd with an empty value and hides the video, the button and the seek
        // bar.
        assertEquals("", await("videoPlayEnd"));
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.GONE, seekBar.getVisibility());

        JSBridge.playVideo("http://localhost/level.mp4");
        idle();
        // The completion and error listeners are called directly with a null player. Completion
        // ends playback the same way back does, and an error reports the same text as a failed
        // download.
        shadow.getOnCompletionListener().onCompletion(null);
        await("videoPlayEnd");
        assertEquals(View.GONE, video.getVisibility());
        shadow.getOnErrorListener().onError(null, 1, 0);
        assertEquals("视频播放失败", await("videoError"));
    }
}
