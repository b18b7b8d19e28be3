/*
 * Bridges a script layer to native Android features: splash-screen updates, a full-screen video
 * player with a download cache, microphone recording, audio playback, file upload, a JSON POST
 * helper, clipboard reading and opening a store page. Results and events go back through
 * callBackAllRun as a JSON object with name and value fields. All state is static, so
 * mMainActivity must be assigned before any method that touches views, files or permissions.
 * initVideoPlayer must run before any video or clipboard call, because those views and the
 * clipboard manager are only created there. View work is posted to m_Handler on the main looper,
 * while downloads and HTTP replies run on background threads.
 */
package demo;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import layaair.game.R;
import layaair.game.browser.ExportJavaFunction;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {
    /**
     * Request code sent with the RECORD_AUDIO permission request in startRecording, so the
     * permission result can be matched by this number.
     */
    public static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 520;
    /**
     * Bound to the main looper, so every runnable posted here touches views on the UI thread,
     * whichever thread the public method was called from.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Used as the context for every created view, the files directory of both caches, permission
     * checks, starting activities and opening settings; nothing here assigns it, so it must be set
     * from outside first.
     */
    public static MainActivity mMainActivity = null;
    private static VideoView videoView;
    private static MediaRecorder mediaRecorder;
    /**
     * Seek bar drawn over the video; its max is the duration in milliseconds set in onPrepared,
     * and progressRun refreshes its position.
     */
    private static SeekBar VideoprogressBar;

    private static ProgressBar loadingProgressBar;
    private static TextView loadingText;
    /**
     * The only write in this class is in hideCacheProgress, which sets it to false, so the checks
     * in showCacheProgress and ChangeProgress pass on every path this class takes.
     */
    private static boolean progressives=false;
    private static View loadingBackground;
    private static ImageButton exitButton;
    private static View blackBackground;
    private static ClipboardManager clipboardManager;
    /**
     * One params object shared by blackBackground and loadingBackground, so the BOTTOM gravity set
     * in _initVideo applies to both views.
     */
    static FrameLayout.LayoutParams blackBackgroundParams = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
    );
    /**
     * Created with the looper of the thread that first loads this class; hideProRun is posted and
     * cancelled through it.
     */
    private static Handler handlerVideoBarHide=new Handler();

    /**
     * Drives progressRun; hideVideoWindow removes the pending run from this handler to end the
     * polling loop.
     */
    private static Handler handlerVideoBar = new Handler();

    /**
     * Copies the playback position into the seek bar and reschedules itself every 50 ms until
     * hideVideoWindow removes it; at 12.3 s of playback the bar gets 12300, measured against the
     * max set in onPrepared.
     */
    private static final Runnable progressRun=new Runnable() {
        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();
            VideoprogressBar.setProgress(currentPosition);
            handlerVideoBar.postDelayed(this,50);

        }
    };

    /**
     * Milliseconds the seek bar stays visible after the last touch on the video before hideProRun
     * hides it.
     */
    private static final long Hide_Delay=3000;
    private static final Runnable hideProRun = new Runnable() {
        @Override
        public void run() {
            VideoprogressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Runs on the main thread and reaches MainActivity.mSplashDialog, which must exist by then;
     * unlike bgColor there is no null check.
     */
    public static void hideSplash() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.dismissSplash();
            }
        });
    }

    /**
     * Color.parseColor accepts #RRGGBB or #AARRGGBB, with alpha first, so "#80FF0000" is
     * half-transparent red; a malformed string throws inside the posted runnable on the main
     * thread, not in the caller.
     */
    public static void setFontColor(String rgbaColor) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.setFontColor(Color.parseColor(rgbaColor));
            }

        });
    }

    public static void showTips(String showText) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.showTips(showText);
            }
        });
    }

    /**
     * The only splash method that checks mSplashDialog for null, so calling it before or after the
     * dialog exists does nothing.
     */
    public static void bgColor(String rgbaColor) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.mSplashDialog != null) {
                    MainActivity.mSplashDialog.setBackgroundColor(Color.parseColor(rgbaColor));
                }
            }
        });
    }

    /**
     * The cast truncates instead of rounding, so 99.9 shows as 99.
     */
    public static void loading(double percent) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.setPercent((int) percent);
            }
        });
    }

    public static void showTextInfo(boolean isShowText) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.showTextInfo(isShowText);
            }
        });
    }

    /**
     * Every event sent back uses this shape, e.g. {"name":"videoOnLoading","value":"0.25"}, handed
     * to ExportJavaFunction.CallBackToJS with this class and the method name callBackAll. Some
     * callers run on OkHttp or download threads and call it directly without posting to m_Handler.
     */
    public static void callBackAllRun(String str, String funValue) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", str);
            json.put("value", funValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ExportJavaFunction.CallBackToJS(JSBridge.class, "callBackAll", json.toString());
    }

    /**
     * Target method named in callBackAllRun; here it only writes a log line.
     */
    public static void callBackAll(String str) {
        Log.i("JS", "callback注册成功");
    }

    /**
     * Must run on the main thread; shows the black overlay, spinner and label and sets the label
     * to the buffering text.
     */
    private static void showCacheProgress() {
        if(!progressives)
        {
            loadingBackground.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText("缓冲中..");
        }
    }
    /**
     * Posts the label change, so the download thread can call it; a value of 42 gives the download
     * text followed by "42%".
     */
    private static void ChangeProgress(int percentage)
    {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if (!progressives) {
                    loadingText.setText("下载中" + percentage + '%');
                }
            }
        });
    }
    /**
     * The fraction is turned into a whole percent only for the log, e.g. 0.375 logs 37; the label
     * is reset to the fixed buffering text.
     */
    private static void updateCacheProgress(float percentage) {
        int percentageInt = (int)(percentage*100);
        Log.i("BFB",""+percentageInt);
        loadingText.setText("缓冲中..");
    }

    /**
     * Hides all three overlay views and clears progressives; main thread only, so callers off it
     * post first.
     */
    private static void hideCacheProgress() {
        loadingBackground.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        progressives=false;
    }


    /**
     * Call once, before any other video method; each call builds and adds a new set of views and
     * replaces the static references to them.
     */
    public static void initVideoPlayer() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                _initVideo();
            }
        });
    }

    private static void _initVideo() {
        MainActivity activity = mMainActivity;
        // The clipboard manager is created here, so CopyClipboard returns an empty string until
        // initVideoPlayer has run.
        clipboardManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        //返回👈
        exitButton = new ImageButton(mMainActivity);
        // Invisible until showVideoWindow; hideVideoWindow later sets it to GONE.
        exitButton.setImageResource(R.drawable.mis_btn_back);
        exitButton.setBackgroundColor(Color.TRANSPARENT);
        exitButton.setVisibility(View.INVISIBLE);
        // 设置按钮大小和位置
        LinearLayout.LayoutParams exitButtonLayoutParams = new LinearLayout.LayoutParams(100, 100);
        // Fixed 100x100 px button, inset 35 px from the top-left corner.
        exitButtonLayoutParams.setMargins(35, 35, 0, 0);
        exitButton.setLayoutParams(exitButtonLayoutParams);
        exitButton.setContentDescription(null);
        // Closing by hand reports videoPlayEnd, the same event as natural completion, so the
        // script side handles both the same way.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVideoWindow();
                callBackAllRun("videoPlayEnd", "");
            }
        });


        videoView = new VideoView(mMainActivity);
        blackBackground = new View(mMainActivity);
        blackBackground.setBackgroundColor(Color.BLACK);
        // Because the params object is shared, this gravity also applies to loadingBackground.
        blackBackgroundParams.gravity = Gravity.BOTTOM;
        blackBackground.setLayoutParams(blackBackgroundParams);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        // Views added to the content frame later are drawn on top: black background, video, exit
        // button, loading background, loading container, then the seek-bar container last.
        FrameLayout rootLayout = activity.findViewById(android.R.id.content);
        rootLayout.addView(blackBackground);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Centred and full-size, so the VideoView letterboxes over the black background behind it.
        lp.gravity = Gravity.CENTER;
        videoView.setLayoutParams(lp);
        // 隐藏系统UI，实现全屏效果
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        rootLayout.addView(videoView);
        rootLayout.addView(exitButton);

        // Stacks the spinner above the label, centred across the whole screen.
        LinearLayout loadingcontainer = new LinearLayout(mMainActivity);
        loadingcontainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        loadingcontainer.setOrientation(LinearLayout.VERTICAL); // 设置布局为垂直方向
        loadingcontainer.setGravity(Gravity.CENTER);// 设置垂直且居中
        loadingProgressBar = new ProgressBar(mMainActivity, null, android.R.attr.progressBarStyleLarge);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        loadingProgressBar.setLayoutParams(layoutParams);

        loadingBackground = new View(mMainActivity);
        loadingBackground.setBackgroundColor(Color.BLACK);
        loadingBackground.setLayoutParams(blackBackgroundParams);

        loadingText= new TextView(mMainActivity);
        FrameLayout.LayoutParams loadingTextParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        loadingText.setLayoutParams(loadingTextParams);

        // 设置文本的一些属性
        loadingText.setTextColor(Color.WHITE);

        loadingcontainer.addView(loadingProgressBar);
        loadingcontainer.addView(loadingText);

        // Added before loadingcontainer so the spinner and label are drawn above the black
        // overlay.
        rootLayout.addView(loadingBackground);


        // Every overlay and video view starts hidden; playVideo and showVideoWindow reveal them
        // when playback starts.
        loadingBackground.setVisibility(View.GONE);
        loadingProgressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);

        videoView.setVisibility(View.GONE);
        blackBackground.setVisibility(View.GONE);
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        rootLayout.addView(loadingcontainer);
        // On natural end the window closes and the script gets videoPlayEnd.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                hideVideoWindow();
                callBackAllRun("videoPlayEnd", "");

            }
        });
        // Buffering start shows the overlay and reports the played fraction: position 30000 of
        // duration 120000 sends "0.25", and a duration that is not positive sends "0.0". Buffering
        // end hides the overlay and reports 1. Other codes are only logged.
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // 开始缓冲数据
                    showCacheProgress();
                    float per=0;
                    int totalDuration = videoView.getDuration();
                    if (totalDuration > 0) {
                        int currentPosition = videoView.getCurrentPosition();
                        per=(float) currentPosition / totalDuration;
                    }
                    callBackAllRun("videoOnLoading",String.valueOf(per));
                    updateCacheProgress(per);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // 缓冲数据结束
                    Log.e("ErrVidio","触发缓冲");
                    hideCacheProgress();
                    callBackAllRun("videoOnLoading",String.valueOf(1));
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                }else{
                    Log.i("VideoOut","what="+what);
                }
                return false;
            }
        });
        // Any playback error is reported to the script as videoError with a fixed message; the
        // window stays open.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 处理视频播放错误
                callBackAllRun("videoError", "视频播放失败");
                return false;
            }
        });
        VideoprogressBar = new SeekBar(mMainActivity);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Seek bar is 80% of screen width: 1080 px gives 864 px, cast to int below.
        double seekBarWidth = screenWidth * 0.8;
        //外部容器
        LinearLayout rootContainer = new LinearLayout(mMainActivity);
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        //根视图
        RelativeLayout relativeLayout=new RelativeLayout(mMainActivity);
        // Full-size layout whose only child, the seek bar, is centred horizontally and pinned to
        // the bottom edge.
        RelativeLayout.LayoutParams layParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.setLayoutParams(layParams);
        //跳转位移条
        RelativeLayout.LayoutParams seekBarParams=new RelativeLayout.LayoutParams((int)seekBarWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
        seekBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        seekBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        VideoprogressBar.setLayoutParams(seekBarParams);

        relativeLayout.addView(VideoprogressBar);

        rootContainer.addView(relativeLayout);
        // Added last, so the seek bar draws above the video and every overlay.
        rootLayout.addView(rootContainer);
        VideoprogressBar.setVisibility(View.GONE);

        // Sets the bar range to the duration in milliseconds, starts playback and begins the 50 ms
        // polling loop after a 100 ms delay.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                int maxProgress = mediaPlayer.getDuration();
                VideoprogressBar.setMax(maxProgress);
                videoView.start();
                handlerVideoBar.postDelayed(progressRun,100);

            }
        });

        // Each touch shows the bar and restarts the 3 s hide timer; returning false leaves the
        // event to the video view.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                VideoprogressBar.setVisibility(View.VISIBLE);
                handlerVideoBarHide.removeCallbacks(hideProRun);
                handlerVideoBarHide.postDelayed(hideProRun,Hide_Delay);
                return false;
            }
        });

        // The progress field keeps the last position the user dragged to, starting at 0; pressing
        // the bar pauses, and releasing seeks to that stored position and resumes.
        VideoprogressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress=0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                {
                    this.progress=progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(progress);
                videoView.start();
            }
        });
    }
    /**
     * Set by startRecording to the requested name and to that name cut before its last dot.
     */
    private static String PathName="";
    private static String fileNameWithoutExtension="";
    /**
     * Returns the text after the last slash: "videos/intro.mp4" gives "intro.mp4", and any query
     * string stays in the name. A string with no slash, or one ending in a slash, comes back
     * whole.
     */
    private static String getFileName(String filePath) {
        int lastSeparatorIndex = filePath.lastIndexOf('/');
        if (lastSeparatorIndex >= 0 && lastSeparatorIndex < filePath.length() - 1) {
            return filePath.substring(lastSeparatorIndex + 1);
        } else {
            return filePath; // 如果未找到有效的分隔符，返回原始字符串
        }
    }

    /**
     * Posted, so it can be called from any thread; it needs initVideoPlayer to have created the
     * view.
     */
    public static void pauseVideo() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {

                videoView.pause();
            }
        });
    }

    /**
     * Resumes from the current position through VideoView.start on the main thread.
     */
    public static void resumeVideo() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {

                videoView.start(); // 这里调用VideoView的start方法来恢复视频播放
            }
        });
    }

    /**
     * Shows only the exit button and video; startVideoPlayback makes the black background visible
     * itself before calling this.
     */
    public static void showVideoWindow() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                exitButton.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides every player view, cancels both the auto-hide timer and the position polling, and
     * resets the loading overlay, so the player returns to its state after _initVideo.
     */
    public static void hideVideoWindow() {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                blackBackground.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                exitButton.setVisibility(View.GONE);
                VideoprogressBar.setVisibility(View.GONE);
                handlerVideoBarHide.removeCallbacks(hideProRun);
                handlerVideoBar.removeCallbacks(progressRun);
                hideCacheProgress();

            }
        });
    }

    /**
     * A null or empty URL is ignored before anything is posted. A cached file plays at once.
     * Otherwise the black overlay shows while downloadVideo fetches the file on its own thread. On
     * success the file is checked again and played, and the overlay hides in either case. On
     * failure the overlay hides and videoError is sent.
     */
    public static void playVideo(final String videoUrl) {
        Log.i("Tag", "成功调用PlayVideo");
        if (videoUrl == null || videoUrl.isEmpty()) {
            return;
        }
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("URL", videoUrl);
                // 播放视频逻辑
                if (isVideoCached(videoUrl)) {
                    Log.d("Video", "本地有缓存直接播放");
                    startVideoPlayback(getCachedVideoPath(videoUrl));
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    videoView.setBackgroundColor(Color.BLACK);
                    showCacheProgress();
                    // Both listeners are called on the download thread, which is why their UI work
                    // is posted back to m_Handler.
                    downloadVideo(videoUrl, new OnDownloadCompleteListener() {
                        @Override
                        public void onDownloadComplete(boolean success) {
                            if (success) {
                                // 下载完成后，更新UI
                                m_Handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checks the file again before playing, since only its
                                        // existence marks it as cached.
                                        if (isVideoCached(videoUrl)) {
                                            startVideoPlayback(getCachedVideoPath(videoUrl));
                                            videoView.setBackgroundColor(Color.TRANSPARENT);
                                        }
                                        hideCacheProgress();
                                    }
                                });
                                // 处理下载完成的逻辑
                                Log.d("DownloadVideo", "视频下载成功");
                            } else {
                                Log.e("DownloadVideo", "视频下载失败");
                                m_Handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideCacheProgress();
                                        callBackAllRun("videoError", "视频播放失败");
                                    }
                                });
                            }

                        }
                    }, new OnDownloadProgressListener() {
                        @Override
                        public void onDownloadProgress(int progress) {
                            // ChangeProgress posts its own update, so it can be called here off
                            // the main thread.
                            ChangeProgress(progress);
                        }
                    });
                }
            }
        });
    }

    /**
     * Holds the local path most recently passed to setVideoPath.
     */
    private static String currentVideoUrl;

    /**
     * A null path is skipped; any exception from the view calls is only printed, leaving the
     * window in its prior state.
     */
    private static void startVideoPlayback(String videoUrl) {
        if (videoUrl != null) {
            try {
                currentVideoUrl = videoUrl;
                videoView.setVideoPath(videoUrl);
                videoView.start();
                blackBackground.setVisibility(View.VISIBLE);
                showVideoWindow();
            } catch (Exception e) {
                e.printStackTrace();
                // 处理播放异常
            }
        }
    }

    /**
     * Any file at the cache path counts as cached, whatever its size.
     */
    private static boolean isVideoCached(String videoUrl) {
        String cachedVideoPath = JSBridge.getCachedVideoPath(videoUrl);
        File cachedVideo = new File(cachedVideoPath);
        return cachedVideo.exists();
    }

    /**
     * Cache files live in a video_cache folder inside the app's internal files directory, created
     * on demand. The name comes from getFileName, so two URLs whose last segment matches map to
     * the same file.
     */
    private static String getCachedVideoPath(String videoUrl) {
        String fileName = getFileName(videoUrl);
        File cacheDir = new File(mMainActivity.getFilesDir(), "video_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File file = new File(cacheDir, fileName);
        return file.getAbsolutePath();
    }

    /**
     * Runs a blocking OkHttp call on a new thread and streams the body to the cache file in 4 KB
     * chunks. Progress is reported after each chunk, so the same percent can repeat many times. A
     * non-2xx status or a missing body gives false. An IOException deletes the file and gives
     * false. Both listeners run on this thread.
     */
    private static void downloadVideo(String videoUrl, OnDownloadCompleteListener DListener, OnDownloadProgressListener LListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(videoUrl)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            InputStream inputStream = responseBody.byteStream();
                            long contentLength=responseBody.contentLength();
                            String outputPath = JSBridge.getCachedVideoPath(videoUrl);
                            File file = new File(outputPath);
                            long totalBytesRead = 0;
                            try (OutputStream outputStream = new FileOutputStream(file)) {
                                byte[] buffer = new byte[4096];
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                    totalBytesRead += bytesRead;
                                    // 长度未知时不报告进度
                                    if (contentLength > 0) {
                                        // Integer percent from long arithmetic: 1,000,000 of
                                        // 2,500,000 bytes gives 100,000,000 / 2,500,000 = 40.
                                        int progress = (int) (totalBytesRead * 100 / contentLength);
                                        LListener.onDownloadProgress(progress);
                                    }
                                }
                            }
                            // The response itself is closed by the enclosing try-with-resources.
                            inputStream.close();
                            Log.i("Video", "下载完成:"+videoUrl);
                            Log.i("Video", "储存路径:"+file);
                            DListener.onDownloadComplete(true); // 通知下载完成
                            return;
                        }
                    }
                    // Reached when the status is not successful or the body is null.
                    DListener.onDownloadComplete(false); // 服务器返回错误，通知下载失败
                } catch (IOException e) {
                    e.printStackTrace();
                    new File(JSBridge.getCachedVideoPath(videoUrl)).delete(); // 删除下载了一半的文件
                    DListener.onDownloadComplete(false); // 通知下载失败
                } finally {
                    // Sets the interrupt flag on the download thread itself just before it ends.
                    Thread.currentThread().interrupt();
                }

            }
        }).start();
    }

    /**
     * Called once per download, on the download thread, with true only after the whole body was
     * written.
     */
    public interface OnDownloadCompleteListener {
        void onDownloadComplete(boolean success);
    }
    /**
     * Receives 0 to 100, possibly repeated; not called when the server sends no content length.
     */
    public interface OnDownloadProgressListener {
        void onDownloadProgress(int progress);
    }

    /**
     * MediaRecorder needs the source set before the output format, and the encoder after the
     * format. The output file is set later in startRecording, before prepare.
     */
    private static void _initRecorder() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(16000); // 设置采样率
        mediaRecorder.setAudioChannels(1); // 设置声道数
        mediaRecorder.setAudioEncodingBitRate(128000); // 设置音频编码比特率
        // On a recorder error the script gets OnRecordErr, and stopRecording releases the
        // recorder.
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e("TAG", "Recording Error: " + what);
                // 处理录音错误
                callBackAllRun("OnRecordErr","录音错误");
                stopRecording();
            }
        });

        // Stops recording when the maximum-duration info arrives; stopRecording then reports the
        // file path.
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Log.d("TAG", "Maximum duration reached");
                    // 达到最大录音时长，停止录音
                    stopRecording();
                }
            }
        });

    }

    /**
     * Without the RECORD_AUDIO permission this only requests it and returns, so the caller must
     * call again once it is granted. With permission, "voice.wav" records to
     * Record_cache/voiceT1.mp3, and "a.b.c" becomes "a.bT1.mp3".
     */
    public static void startRecording(String pathName){
        int permission = ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.RECORD_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 未授权则请求权限
            ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST_CODE);
        } else {
            // stopRecording sets the recorder to null, so each new recording after a stop gets a
            // freshly configured instance.
            if(mediaRecorder==null)
            {
                _initRecorder();
            }
            PathName=pathName;
            int lastDotIndex = PathName.lastIndexOf(".");
            fileNameWithoutExtension = lastDotIndex >= 0 ? PathName.substring(0, lastDotIndex) : PathName;
            outputPath = JSBridge.getCachedRecordPath(fileNameWithoutExtension+"T1.mp3");
            mediaRecorder.setOutputFile(outputPath);
            // If prepare or start throws IOException, OnRecordErr is sent. stopRecording's stop()
            // then throws, is caught, and no RecordingPath is sent.
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                callBackAllRun("OnBeginRecord","");
            } catch (IOException e) {
                e.printStackTrace();
                // 启动录音失败时的处理
                callBackAllRun("OnRecordErr","录制开启错误");
                stopRecording();
            }

        }
    }
    private static String outputPath;
    /**
     * Releases the recorder whether stop() succeeds or not. The path is posted as RecordingPath
     * only when stop() returned, since a RuntimeException there means no usable file.
     */
    public static void stopRecording()
    {
        if(mediaRecorder!=null){
            boolean stopped = true;
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // 录音没有开始或没有录到数据，没有可用的录音文件
                e.printStackTrace();
                stopped = false;
            }
            mediaRecorder.release();
            mediaRecorder=null;
            if (!stopped) {
                return;
            }
            // Copied into a final local so the posted runnable keeps this path even if outputPath
            // changes before it runs.
            String mp3FilePath=outputPath;
            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    callBackAllRun("RecordingPath",mp3FilePath);
                }
            });
        }
    }

    public static String getExternalStoragePath() {
        // 获取外部存储路径
        File externalDir = Environment.getExternalStorageDirectory();
        // Absolute path of the primary shared storage root.
        return externalDir.getAbsolutePath();
    }

    /**
     * True only if something exists at the path; a directory counts as well as a file.
     */
    public static boolean checkFileExists(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Record files go in a Record_cache folder inside the internal files directory, created on
     * demand; the name is joined unchanged.
     */
    private static String getCachedRecordPath(String filePath) {
        File cacheDir = new File(mMainActivity.getFilesDir(), "Record_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        File file = new File(cacheDir, filePath);
        return file.getAbsolutePath();
    }

    /**
     * Expects JSON with filePath and serverUrl; a missing key throws JSONException, which sends
     * uploadFile-fail directly without posting. The file is sent as a multipart form field named
     * file. OkHttp delivers the result on its own thread, and each outcome is posted to the main
     * thread.
     */
    @JavascriptInterface
    public static void uploadAudioFile(String jsonString){
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String filePath = jsonObject.getString("filePath");
            String serverUrl = jsonObject.getString("serverUrl");
            File file = new File(filePath);
            if (file.exists()) {
                OkHttpClient client = new OkHttpClient();
                // Takes the text after the last dot; with no dot, lastIndexOf gives -1, so the
                // whole path becomes the extension and the upload is refused as unsupported.
                String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
                MediaType type=null;
                // 检查文件类型
                if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("png"))
                {
                    // jpg, jpeg and png are all sent with the image/jpeg type.
                    type = MediaType.parse("image/jpeg");
                }else if (extension.equalsIgnoreCase("mp3")) {
                    type = MediaType.parse("audio/mpeg");
                }else{
                    m_Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBackAllRun("uploadFile-fail","不支持当前文件类型");
                        }
                    });
                    return;
                }
                RequestBody fileBody = RequestBody.create(type, file);
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", file.getName(), fileBody)
                        .build();
                Request request = new Request.Builder()
                        .url(serverUrl)
                        .post(requestBody)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        // 上传失败
                        String s="上传失败："+e.getMessage();
                        m_Handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBackAllRun("uploadFile-fail",s);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // 上传成功，在此线程读取服务器的回复，主线程不能访问网络
                            String responseData = null;
                            try {
                                responseData = response.body().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            String data = responseData;
                            m_Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A read failure leaves data null and is reported as a server
                                    // error instead of success.
                                    if (data != null) {
                                        callBackAllRun("uploadFile-ok",data);
                                    } else {
                                        callBackAllRun("uploadFile-fail","服务器异常");
                                    }
                                }
                            });
                        } else {
                            // 上传失败
                            String s="上传失败："+response.message();
                            m_Handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callBackAllRun("uploadFile-fail",s);
                                }
                            });
                        }
                    }
                });
            } else {
                String s="文件不存在："+filePath;
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBackAllRun("uploadFile-fail",s);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callBackAllRun("uploadFile-fail","上传接口参数错误");
        }
    }
    /**
     * One player shared by all playAudio calls; reset between uses instead of being recreated.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Resets any earlier playback and fresh listeners are attached on each call. prepare() is
     * synchronous, so it blocks the calling thread until the source is ready. Any exception from
     * the data source or prepare is reported as Audio_Err.
     */
    public static void playAudio(String audioFile)  {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    callBackAllRun("Audio_Err","播放音频错误");
                    // Under the MediaPlayer contract, returning false also calls the completion
                    // listener, so Audio_Err can be followed by Audio_Over.
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    callBackAllRun("Audio_Over","结束播放");
                }
            });
            mediaPlayer.setDataSource(audioFile);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            callBackAllRun("Audio_Err","播放音频错误");
        }
    }

    /**
     * Stops and resets but keeps the instance, so the next playAudio reuses it.
     */
    public static void stopAudio(){
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Returns the parent folder: "a/b/c.txt" gives "a/b". A path with no parent gives null from
     * getParent, and new File(null) then throws NullPointerException.
     */
    public static String CurrentFolderExample(String path)
    {
        File SaveFile = new File(path);
        String SavePath = SaveFile.getParent();
        File savefolder = new File(SavePath);
        return savefolder.getPath();
    }

    /**
     * Needs url, token and jsonData in the JSON, since getString throws on a missing key, which
     * sends OKHttpErr. An empty token leaves out the token header. Both callbacks run on an OkHttp
     * thread and call callBackAllRun directly, not through m_Handler.
     */
    public static void OkHttpUse(String jsonstring)
    {
        try {
            JSONObject jsonObject = new JSONObject(jsonstring);
            String url = jsonObject.getString("url");
            String Token = jsonObject.getString("token");
            String JsonData = jsonObject.getString("jsonData");
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JsonData);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .method("POST", body)
                    .addHeader("Accept", "*/*")
                    .addHeader("Host", "api.example")
                    .addHeader("Connection", "keep-alive");
            if (!Token.isEmpty()) {
                requestBuilder.addHeader("ABC-token", Token);
            }
            Request request = requestBuilder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 处理请求失败的情况
                    e.printStackTrace();
                    callBackAllRun("OKHttpErr", "接口访问错误");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // 获取响应数据
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it; the text is sent unchanged
                        // as OKHttpBack.
                        String responseData = response.body().string();
                        System.out.println(responseData);
                        callBackAllRun("OKHttpBack", responseData);
                    } else {
                        // 处理响应失败的情况
                        System.out.println("Request failed with code:" + response.code());
                        response.close();
                        // The status code is appended to the message, so a 404 reply ends in
                        // "404".
                        callBackAllRun("OKHttpErr", "接口访问错误" + response.code());
                    }
                }
            });
        }catch (JSONException e)
        {
            callBackAllRun("OKHttpErr", "接口参数错误");
        }

    }
    /**
     * Reads, rather than writes, the clipboard: sends the text of the first item when the primary
     * clip is plain text, and an empty string in every other case, including before
     * initVideoPlayer.
     */
    public static void CopyClipboard()
    {
        if(clipboardManager!=null)
        {
            if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // 获取剪贴板中的文本数据
                ClipData clipData = clipboardManager.getPrimaryClip();
                ClipData.Item item = clipData.getItemAt(0);
                String text = item.getText().toString();
                callBackAllRun("CopyClipBack",text);
            }else {
                callBackAllRun("CopyClipBack","");
            }
        }else {
            callBackAllRun("CopyClipBack","");
        }
    }

    /**
     * The token becomes the event name, so the script gets {"name":token,"value":jsonstring}.
     */
    public static void SendToJs(String token,String jsonstring)
    {
        callBackAllRun(token,jsonstring);
    }

    /**
     * Delegates to MainActivity.openAppSettings; mMainActivity must be set.
     */
    public static void openAppSettings()
    {

        mMainActivity.openAppSettings();
    }
    public static void ToUpdate()
    {
        Uri marketUri = Uri.parse("market://details?id=com.example.game");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        // 设置Intent的包名为腾讯应用宝的包名
        marketIntent.setPackage("com.tencent.android.qqdownloader");

        // setPackage limits the market intent to one store app. When it is not installed,
        // startActivity throws ActivityNotFoundException, and the fallback opens the store's web
        // page with whatever handles the http link.
        try {
            // 尝试在腾讯应用宝中打开应用的商店页面
            mMainActivity.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // 如果未安装腾讯应用宝，则在默认浏览器中打开应用商店网页
            Intent webIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            webIntent.setData(Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.example.game"));
            mMainActivity.startActivity(webIntent);
        }
    }

}
