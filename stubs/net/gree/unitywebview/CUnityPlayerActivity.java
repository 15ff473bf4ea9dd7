// Stand-in for the webview plug-in's Unity activity, which Unity brings in a real build: it
// creates the Unity player, shows it, and pauses and resumes it with the activity.
package net.gree.unitywebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class CUnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}

	@Override
	public void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}
}
