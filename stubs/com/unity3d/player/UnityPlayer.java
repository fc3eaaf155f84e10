/*
 * Stand-in for the Unity engine's bridge class (shipped only inside Unity's own classes.jar, which no
 * repository serves). A Unity build supplies the real class; this one lets the SDK build and run
 * without Unity: each UnitySendMessage is recorded for tests and printed to stdout.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	/** One message sent to a Unity game object. */
	public record Message(String gameObject, String method, String message) {
	}

	/** Set by the Unity player to its activity. */
	public static Activity currentActivity;

	/** Every message sent, oldest first; tests read and clear it. */
	public static final List<Message> MESSAGES = new CopyOnWriteArrayList<Message>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		MESSAGES.add(new Message(gameObject, method, message));
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
