/*
 * Robolectric tests for the bridge's device and network services: recording with a permission
 * check, multipart upload, audio playback, JSON POST, clipboard, file queries and the update page.
 * Each test makes a static JSBridge call and reads the script-side reply with await or sent. Both
 * consume logged messages in order, so a later await of the same name sees the next reply.
 * MockWebServer serves the enqueued responses and records each request.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ServicesTest extends GameTestCase {
    /**
     * Writes text as UTF-8 into the activity's files directory, replacing any earlier file of that
     * name, and returns the file.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Builds the upload argument by string concatenation. A File prints as its path, so either a
     * File or a path string can be passed.
     */
    private static String upload(Object filePath, String url) {
        return "{\"filePath\":\"" + filePath + "\",\"serverUrl\":\"" + url + "\"}";
    }

    @Test
    public void recordsOnceMicrophoneIsGranted() throws Exception {
        // With the microphone denied, the first start must only request the permission with the
        // bridge's request code and must not report that recording began.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        JSBridge.startRecording("voice.mp3");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(JSBridge.RECORD_AUDIO_PERMISSION_REQUEST_CODE, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertNull(sent("OnBeginRecord"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSBridge.startRecording("voice.mp3");
        assertEquals("", await("OnBeginRecord"));
        JSBridge.stopRecording();
        // After the grant, the saved file is expected under Record_cache in the files directory,
        // with T1 inserted before the extension of the requested name.
        File path = new File(activity.getFilesDir(), "Record_cache/voiceT1.mp3");
        assertEquals(path.getAbsolutePath(), await("RecordingPath"));
    }

    @Test
    public void uploadsFilesAndReportsFailures() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            String url = server.url("/upload").toString();
            server.enqueue(new MockResponse().setBody("stored mp3"));
            // Each enqueued response answers the next request, so every upload that reaches the
            // server needs its own enqueue before the call.
            JSBridge.uploadAudioFile(upload(file("say.mp3", "MP3DATA"), url));
            assertEquals("stored mp3", await("uploadFile-ok"));
            String body = server.takeRequest().getBody().readUtf8();
            assertTrue(body.contains("name=\"file\"; filename=\"say.mp3\""));
            assertTrue(body.contains("Content-Type: audio/mpeg"));
            assertTrue(body.contains("MP3DATA"));

            server.enqueue(new MockResponse().setBody("stored png"));
            JSBridge.uploadAudioFile(upload(file("shot.png", "PNGDATA"), url));
            assertEquals("stored png", await("uploadFile-ok"));
            // A .png file is expected to go out with the image/jpeg content type.
            assertTrue(server.takeRequest().getBody().readUtf8().contains("Content-Type: image/jpeg"));

            // The next three failures never reach the server, so no response is enqueued for them:
            // an unsupported extension, a missing file whose path appears in the message, and JSON
            // with no filePath.
            JSBridge.uploadAudioFile(upload(file("notes.txt", "x"), url));
            assertEquals("不支持当前文件类型", await("uploadFile-fail"));
            JSBridge.uploadAudioFile(upload("/none/gone.mp3", url));
            assertEquals("文件不存在：/none/gone.mp3", await("uploadFile-fail"));
            JSBridge.uploadAudioFile("{\"serverUrl\":\"" + url + "\"}");
            assertEquals("上传接口参数错误", await("uploadFile-fail"));
            server.enqueue(new MockResponse().setResponseCode(500));
            JSBridge.uploadAudioFile(upload(file("say.mp3", "MP3DATA"), url));
            // A 500 reply yields the failure text followed by the HTTP reason phrase, which
            // MockWebServer sets to Server Error.
            assertEquals("上传失败：Server Error", await("uploadFile-fail"));
        }
    }

    @Test
    public void playsAndStopsAudio() throws Exception {
        String song = file("song.mp3", "a").getPath();
        // MediaInfo(1000, 0) gives a one-second clip with no preparation delay, so advancing the
        // looper clock by two seconds lets playback finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        JSBridge.playAudio(song);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("结束播放", await("Audio_Over"));

        String broken = file("broken.mp3", "b").getPath();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // An error with what 1 and extra 0 is raised 100 ms into playback, and both an error
        // message and an end message are expected.
        info.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        JSBridge.playAudio(broken);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("播放音频错误", await("Audio_Err"));
        await("Audio_Over");

        JSBridge.playAudio(song);
        // Stopping right after starting must prevent any end message, even after two seconds pass.
        JSBridge.stopAudio();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(sent("Audio_Over"));
    }

    @Test
    public void postsJsonOverHttp() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            String url = server.url("/api").toString();
            server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
            // jsonData is a JSON string nested inside the argument, so its quotes are escaped
            // twice in the Java source. The server must receive it unchanged as the request body.
            JSBridge.OkHttpUse("{\"url\":\"" + url + "\",\"token\":\"T0K\",\"jsonData\":\"{\\\"a\\\":1}\"}");
            assertEquals("{\"ok\":1}", await("OKHttpBack"));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("T0K", request.getHeader("ABC-token"));
            assertEquals("{\"a\":1}", request.getBody().readUtf8());
            assertTrue(request.getHeader("Content-Type").startsWith("application/json"));

            server.enqueue(new MockResponse().setBody("anon"));
            JSBridge.OkHttpUse("{\"url\":\"" + url + "\",\"token\":\"\",\"jsonData\":\"{}\"}");
            assertEquals("anon", await("OKHttpBack"));
            // An empty token means the ABC-token header is left out entirely.
            assertNull(server.takeRequest().getHeader("ABC-token"));

            server.enqueue(new MockResponse().setResponseCode(404));
            JSBridge.OkHttpUse("{\"url\":\"" + url + "\",\"token\":\"\",\"jsonData\":\"{}\"}");
            assertEquals("接口访问错误404", await("OKHttpErr"));
            // With no url the call fails before any request is made, so nothing is enqueued.
            JSBridge.OkHttpUse("{\"token\":\"\",\"jsonData\":\"{}\"}");
            assertEquals("接口参数错误", await("OKHttpErr"));
        }
    }

    @Test
    public void copiesClipboardText() throws Exception {
        JSBridge.initVideoPlayer();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "ROOM-7"));
        JSBridge.CopyClipboard();
        assertEquals("ROOM-7", await("CopyClipBack"));
        clipboard.clearPrimaryClip();
        JSBridge.CopyClipboard();
        // With the clip cleared, the reply is still sent, as an empty string.
        assertEquals("", await("CopyClipBack"));
    }

    @Test
    public void answersFileQueries() throws Exception {
        File save = file("save.dat", "1");
        assertTrue(JSBridge.checkFileExists(save.getPath()));
        assertFalse(JSBridge.checkFileExists(save.getPath() + ".old"));
        // CurrentFolderExample is expected to return the parent directory of the given path.
        assertEquals(activity.getFilesDir().getPath(), JSBridge.CurrentFolderExample(save.getPath()));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), JSBridge.getExternalStoragePath());
    }

    @Test
    public void opensStorePageOrWebPage() {
        // checkActivities(true) makes startActivity fail for any intent that no registered
        // activity resolves, so only intents given a ResolveInfo below can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.example.game"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, handler("browser"));
        JSBridge.ToUpdate();
        // With only a browser registered, the update opens the web page.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
        store.setPackage("com.tencent.android.qqdownloader");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, handler(store.getPackage()));
        // Once the store app resolves the market intent, that intent is started and aimed at the
        // store's package.
        JSBridge.ToUpdate();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(store.getData(), started.getData());
        assertEquals(store.getPackage(), started.getPackage());
    }

    /**
     * Builds a minimal ResolveInfo naming an activity in the given package, which is enough for
     * the package manager shadow to treat the intent as resolvable.
     */
    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
