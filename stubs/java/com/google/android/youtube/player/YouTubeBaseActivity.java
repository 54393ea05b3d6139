// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (shipped only as a jar download, served by no
// registry): a plain Activity. The app plays through android-youtube-player's YouTubePlayerView inside it.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
