// Stand-in for the Unity engine's player view, which Unity brings in a real build: a FrameLayout
// whose first child is the surface Unity draws on. UnitySendMessage prints what Unity would
// receive and keeps it in sentMessages.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;
	public static final List<String> sentMessages = new ArrayList<String>();

	public UnityPlayer(Context context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
		addView(new SurfaceView(context));
	}

	public static void UnitySendMessage(String objectName, String methodName, String message) {
		String line = objectName + "." + methodName + ": " + message;
		System.out.println("UnitySendMessage " + line);
		synchronized (sentMessages) {
			sentMessages.add(line);
		}
	}

	public void pause() {
		System.out.println("UnityPlayer paused");
	}

	public void resume() {
		System.out.println("UnityPlayer resumed");
	}
}
