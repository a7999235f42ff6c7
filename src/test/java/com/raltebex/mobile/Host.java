package com.raltebex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.raltebex.services.IMService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the Android system's part for the app under Robolectric: starts the launcher activity and
 * the activities that the app asks for (pausing the one below, destroying the finished ones), taps
 * notifications, creates IMService and hands its binder over to the activity that binds it,
 * destroys it once unbound, tells the media player of the files it is given, runs AsyncTask work
 * one task at a time as AsyncTask.execute does and lets it settle, and draws the screen into a PNG.
 */
public final class Host {
	private static final AtomicInteger busy = new AtomicInteger();
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AsyncTask");
		t.setDaemon(true);
		return t;
	});
	private static final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static ServiceController<IMService> service;
	private static boolean created;

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest marks MAIN/LAUNCHER. */
	public static Activity launch() {
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			busy.incrementAndGet();
			worker.execute(() -> {
				try {
					r.run();
				} finally {
					busy.decrementAndGet();
				}
			});
		});
		ShadowMediaPlayer.setMediaInfoProvider(Host::media);
		shadowOf(app()).clearNextStartedActivities();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		String name = app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
		return start(main.setClassName(app(), name));
	}

	/** The media player's view of a file: one second of sound where its URL answers. */
	private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
		try {
			Field url = DataSource.class.getDeclaredField("dataSource");
			url.setAccessible(true);
			HttpURLConnection file = (HttpURLConnection) new URL((String) url.get(source)).openConnection();
			return file.getResponseCode() == 200 ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Starts the activity that the app asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow() {
		Intent intent = null;
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			intent = i;
		if (intent == null)
			throw new AssertionError("no activity was asked for");
		return (T) start(intent);
	}

	/** Taps a notification: an auto-cancel one goes, and its intent starts its activity. */
	public static <T extends Activity> T tap(int id) {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
			manager.cancel(id);
		return start(shadowOf(notification.contentIntent).getSavedIntent());
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		if (!stack.isEmpty() && !top().get().isFinishing())
			top().pause().stop();
		ActivityController<T> c;
		try {
			c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (service == null) {
			service = Robolectric.buildService(IMService.class);
			Intent bind = new Intent(app(), IMService.class);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(app(), IMService.class), service.get().onBind(bind));
		}
		stack.add(c.create());
		if (!created && !shadowOf(app()).getBoundServiceConnections().isEmpty()) {
			created = true;
			service.create();
		}
		c.start().postCreate(null).resume().visible();
		settle();
		return c.get();
	}

	private static ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** Presses Back on the screen on top. */
	public static void back() {
		top().get().onBackPressed();
		settle();
	}

	/** Runs the main looper until the background work is done and the finished activities are gone. */
	public static void settle() {
		waitFor(() -> busy.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the main looper until the condition holds, as the work of other threads arrives. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			system();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void system() {
		boolean removed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				if (i == stack.size() - 1)
					c.pause().stop();
				c.destroy();
				stack.remove(i);
				removed = true;
			}
		}
		if (removed && !stack.isEmpty() && !top().get().isResumed())
			top().restart().resume();
		if (created && shadowOf(app()).getBoundServiceConnections().isEmpty()) {
			service.destroy();
			service = null;
			created = false;
		}
	}

	/** Ends every activity and the service, as when the process goes. */
	public static void close() {
		for (ActivityController<? extends Activity> c : stack)
			if (!c.get().isDestroyed())
				c.get().finish();
		try {
			settle();
		} finally {
			stack.clear();
			if (created)
				service.destroy();
			service = null;
			created = false;
		}
	}

	/** Draws the window of the activity into a PNG file. */
	public static void picture(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
