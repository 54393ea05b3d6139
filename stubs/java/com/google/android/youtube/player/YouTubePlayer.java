// Stand-in for the YouTube Android Player API's YouTubePlayer (shipped only as a jar download, served by no
// registry): the app only declares a field of type YouTubePlayer.OnInitializedListener and never uses it.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface OnInitializedListener {
    }
}
