package com.bridano.sdkandroid.core;

import android.app.Application;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;
import com.bridano.sdkandroid.extensions.BridaNo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts with a new BridaNo, as a new process would, and its own test server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected TestServer server;
	protected Application app;
	protected final RecordingCallBack callBack = new RecordingCallBack();

	@Before
	public void startSdk() throws Exception {
		// A stopped server leaves kept-alive connections behind; the next test's server is a new one.
		System.setProperty("http.keepAlive", "false");
		Field instance = BridaNo.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		server = new TestServer();
	}

	@After
	public void stopServer() throws Exception {
		drain();
		server.stop();
	}

	/** Lets the network thread and then the main thread run until both are idle. */
	protected static void drain() throws Exception {
		for (int i = 0; i < 3; i++) {
			Utils.BACKGROUND.submit(() -> { }).get(10, TimeUnit.SECONDS);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Inits the SDK, sets the callback of the placement and requests an ad for it. */
	protected void initAndRequest(String placementCode) throws Exception {
		BridaNo.getInstance().init(app, "app1");
		BridaNo.getInstance().setBridaNoCallBack(placementCode, callBack);
		BridaNo.getInstance().requestAdForPlacement(placementCode, null);
		drain();
	}

	public static class RecordingCallBack implements BridaNoCallBack {
		public final List<String> events = new CopyOnWriteArrayList<>();

		public void bridaNoAdAvailable() { events.add("available"); }

		public void bridaNoAdNotAvailable() { events.add("not available"); }

		public void bridaNoViewWillAppear() { events.add("will appear"); }

		public void bridaNoVideoPlayerComplete(String state) { events.add("complete " + state); }

		public void bridaNoViewDidDisappear(String state) { events.add("disappear " + state); }
	}
}
