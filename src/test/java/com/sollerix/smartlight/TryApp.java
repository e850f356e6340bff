package com.sollerix.smartlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollerix.smartlight.android.service.UpgradeAppService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandIns;

/**
 * The app's start (README): the stand-ins and GreenMail on 127.0.0.1, then the manifest's launcher
 * under Robolectric with the main looper driven, each screen it opens and each service it starts
 * followed. -Dtry.click=id,id
 * clicks views by id name on the screen reached. Prints each screen (activity and visible texts)
 * and writes target/screenshots/try-N.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TryApp {

	private int step;

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Test
	public void start() throws Exception {
		StandIns.main(new String[0]);
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));

		Context app = RuntimeEnvironment.getApplication();
		// the host binds the app's service for its screens (Robolectric binds none by itself)
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, UpgradeAppService.class), Robolectric.setupService(UpgradeAppService.class).onBind(null));
		Activity activity = follow(null, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		for (String id : System.getProperty("try.click", "").split(",")) {
			if (id.isEmpty()) {
				continue;
			}
			View view = activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
			System.out.println("click " + id + " -> " + (view != null && view.performClick()));
			activity = follow(activity, null);
		}
		greenMail.stop();
	}

	/** Drives the looper and real time, and opens each screen started, up to the last one. */
	private Activity follow(Activity current, Intent intent) throws Exception {
		while (true) {
			if (intent != null) {
				current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
			}
			for (int i = 0; i < 24; i++) {
				runStartedServices();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				Thread.sleep(Long.getLong("try.wait", 400));
			}
			show(current);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent == null) {
				return current;
			}
		}
	}

	/** The host's part: a started service is created once, then given each start command. */
	private void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, services.size());
		}
	}

	private void show(Activity activity) throws Exception {
		File png = new File("target/screenshots/try-" + step++ + ".png");
		System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : "")
				+ " -> " + png);
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		png.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println("  " + view.getClass().getSimpleName() + " #" + id + " \"" + ((TextView) view).getText() + "\"");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
