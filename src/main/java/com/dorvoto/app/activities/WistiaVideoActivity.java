/*
 * Plays a video in a VideoView, looking up its stream url from the video id in the launch intent.
 * WistiaActions makes an asynchronous HTTP request for the media's JSON, picks one asset from its
 * "assets" array, and returns that asset's url, or null on any failure. loadVideo moves that
 * result to the UI thread and either sets the video URI or shows the failure view. The playback
 * position is kept in currentPos through pause and saved state, and onPrepared seeks to it before
 * playing.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dorvoto.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a Wistia video whose id is passed as an intent extra.
 */
public class WistiaVideoActivity extends Activity {
    private static class WistiaActions {
        interface OnComplete {
            void complete(String string);
        }

        private static String apiURL = "http://127.0.0.1:8484/v1/";

        private static String apiReadOnlyPassword = "YOUR_WISTIA_API_PASSWORD";

        /**
         * A single shared client is used for every request from this class.
         */
        private static OkHttpClient client = new OkHttpClient();

        /**
         * Fetches the media's assets list and passes the url of the chosen video asset to the callback.
         *
         * @param videoId    wistia video id
         * @param onComplete callback with the completed url. It's null if there's an error.
         */
        private static void getVideoUrl(String videoId, final OnComplete onComplete) {
            // apiURL already ends in "/", so "medias" is joined without a leading slash.
            String url = apiURL + "medias/" + videoId
                + ".json?api_password="
                + apiReadOnlyPassword;

            // enqueue runs the request asynchronously, so getVideoUrl returns at once and
            // onComplete is called later on an OkHttp thread, not the UI thread.
            Request req = new Request.Builder().url(url).build();
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onComplete.complete(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // An unsuccessful status has its response closed before the callback gets
                    // null.
                    if (!response.isSuccessful()) {
                        response.close();
                        onComplete.complete(null);
                    } else {
                        try {
                            // Any failure from here on, such as a missing field or an empty assets
                            // array, is caught below and reported as a null url.
                            JSONObject mediaInfo = new JSONObject(response.body().string());
                            JSONArray assets = mediaInfo.getJSONArray("assets");
                            // let's search for the 640 asset if it exists
                            JSONObject asset = parseAsset(assets, 640,
                                "Mp4VideoFile",
                                // we want to play back the original file as the second best
                                "OriginalFile",
                                "IphoneVideoFile");

                            onComplete.complete(asset.getString("url"));
                        } catch (Throwable t) {
                            t.printStackTrace();
                            onComplete.complete(null);
                        }
                    }
                }
            });
        }

        /**
         * Types are tried in the given order. For a type, the first asset of that type is taken,
         * and any later asset of that type with the requested width replaces it. For example, with
         * Mp4 assets of width 400 and 640, the 400 one is taken first and the 640 one replaces it.
         * If only OriginalFile and IphoneVideoFile assets exist, the first OriginalFile is used.
         * The loop stops at the first type that has any asset.
         */
        private static JSONObject parseAsset(JSONArray assets, int width, String... types) throws JSONException {
            JSONObject default640Asset = null;
            for (String type : types) {
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    if (type.equals(asset.getString("type"))) {
                        if (default640Asset == null || width == asset.getInt("width")) {
                            default640Asset = asset;
                        }
                    }
                }

                if (default640Asset != null) {
                    break;
                }
            }
            // If no asset has any of the types, the first asset is used. An empty array makes
            // getJSONObject(0) throw, and the caller turns that into a null url.
            return default640Asset == null ? assets.getJSONObject(0) : default640Asset;
        }
    }

    /**
     * Starts at 0 and is updated on pause and on restore. onPrepared seeks here, so a reloaded
     * video resumes where it stopped.
     */
    private int currentPos = 0;

    private VideoView videoView;

    /**
     * Looks up the playable url for the video id and hands it to the video view, or shows the
     * failed view if none could be found.
     */
    private void loadVideo(String videoId, VideoView videoView, ProgressBar progressBar, View failedView) {
        // This background covers the view while loading, and onPrepared removes it once playback
        // can start.
        videoView.setBackgroundColor(ContextCompat.getColor(this, R.color.marvel_blue));
        failedView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        WistiaActions.getVideoUrl(videoId, new WistiaActions.OnComplete() {
            @Override
            public void complete(final String url) {
                // The callback arrives on a network thread, so the view changes are posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (url == null) {
                            failedView.setVisibility(View.VISIBLE);
                        } else {
                            videoView.setVideoURI(Uri.parse(url));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String videoId = getIntent().getStringExtra("wistia-video-id");

        setContentView(R.layout.activity_wistia);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.getIndeterminateDrawable()
            .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        final View failedView = findViewById(R.id.failed);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();

        // Returning true marks the error as handled and shows the failure view instead.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                failedView.setVisibility(View.VISIBLE);
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                failedView.setVisibility(View.GONE);

                // The seek is done here because currentPos may have been set by onPause or
                // onRestoreInstanceState before the media was ready.
                videoView.seekTo(currentPos);
                videoView.start();

                videoView.setBackgroundDrawable(null);
            }
        });

        loadVideo(videoId, videoView, progressBar, failedView);
    }

    @Override
    protected void onPause() {
        super.onPause();

        currentPos = videoView.getCurrentPosition();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate has assigned videoView. Setting currentPos here also makes the
        // later onPrepared resume from the saved position.
        currentPos = savedInstanceState.getInt("current-pos");
        videoView.seekTo(currentPos);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The live position is saved instead of currentPos, so the latest position is kept even if
        // onPause has not run yet.
        outState.putInt("current-pos", videoView.getCurrentPosition());
        videoView.pause();
    }
}
