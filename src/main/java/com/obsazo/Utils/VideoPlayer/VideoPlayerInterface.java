package com.obsazo.Utils.VideoPlayer;

public class VideoPlayerInterface {

	public static void OnPause() {
		// No video is played by this project, so there is nothing to pause.
	}

	public static void OnResume() {
		// No video is played by this project, so there is nothing to resume.
	}
}
