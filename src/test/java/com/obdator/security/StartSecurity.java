package com.obdator.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs Security (launcher MainActivity) or the launcher shortcut (launchers.LaunchWebActivity) under
 * Robolectric, as a user starts them, takes the steps of a small script and prints and photographs each screen.
 * -Dstart.app=security|web, -Dstart.complete=true (the complete product installed too), -Dstart.steps="click agree_button;allow;wait 3000" or -Dstart.script=FILE (one step a line):
 * click ID|TEXT, type [ID] TEXT, back, menu [TITLE], allow, deny, wait MS. Screenshots go to -Dstart.out (target/start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSecurity
{
	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
	private Object m_answeredRequest;
	private File m_out;
	private int m_shot;

	@Test
	public void start() throws Exception
	{
		String app = System.getProperty("start.app", "security");
		m_out = new File(System.getProperty("start.out", "target/start"));
		m_out.mkdirs();
		Intent intent = launchIntent(app);
		m_stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
		settle(1500);
		show(app + " started");
		for (String step : readSteps())
		{
			if (step.trim().isEmpty() || step.startsWith("#"))
				continue;
			System.out.println("\n> " + step);
			take(step.trim());
			settle(1500);
			show(step);
		}
	}

	/** What the user starts: the launcher activity of the app named by start.app. */
	protected Intent launchIntent(String app)
	{
		Class<? extends Activity> launcher = app.equals("web") ? com.obdator.security.launchers.LaunchWebActivity.class : MainActivity.class;
		if (Boolean.getBoolean("start.complete")) // a device that has the complete product (com.obdator.security) installed
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.obdator.security");
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), launcher);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws Exception
	{
		if (intent.getComponent() != null)
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
	}

	private List<String> readSteps() throws Exception
	{
		String file = System.getProperty("start.script");
		if (file != null)
			return Files.readAllLines(new File(file).toPath());
		String steps = System.getProperty("start.steps", "");
		return steps.isEmpty() ? new ArrayList<>() : Arrays.asList(steps.split(";"));
	}

	private Activity current()
	{
		return m_stack.get(m_stack.size() - 1).get();
	}

	private Dialog dialog()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	private void take(String step) throws Exception
	{
		String[] w = step.split(" ", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0])
		{
			case "click":
				View v = find(arg);
				if (v == null)
					System.out.println("  (nothing to click named '" + arg + "')");
				else
					v.performClick();
				break;
			case "type":
				String[] t = arg.split(" ", 2);
				View e = t.length > 1 ? find(t[0]) : null;
				if (e instanceof EditText)
					((EditText) e).setText(t[1]);
				else if (firstEditText(root()) != null)
					firstEditText(root()).setText(arg);
				break;
			case "back":
				Dialog d = dialog();
				if (d != null)
					d.cancel();
				else
					current().onBackPressed();
				break;
			case "menu":
				RoboMenu menu = new RoboMenu(current());
				current().onCreateOptionsMenu(menu);
				current().onPrepareOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++)
				{
					MenuItem item = menu.getItem(i);
					if (arg.isEmpty())
						System.out.println("  menu item: " + item.getTitle());
					else if (arg.equalsIgnoreCase(String.valueOf(item.getTitle())))
						current().onOptionsItemSelected(item);
				}
				break;
			case "allow":
			case "deny":
				ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
				if (request != null && request != m_answeredRequest)
				{
					m_answeredRequest = request;
					int[] results = new int[request.requestedPermissions.length];
					if (w[0].equals("allow"))
						shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
					Arrays.fill(results, w[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
					current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
				}
				break;
			case "wait":
				settle(Long.parseLong(arg));
				break;
			default:
				System.out.println("  (unknown step)");
		}
	}

	/** Runs the main looper for a while (background threads post their results to it) and follows started activities. */
	private void settle(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				follow(next);
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				System.out.println("  service started: " + service.getAction());
			for (int i = m_stack.size() - 1; i >= 0 && m_stack.size() > 1; i--)
				if (m_stack.get(i).get().isFinishing())
				{
					boolean top = i == m_stack.size() - 1;
					m_stack.remove(i).pause().stop().destroy();
					if (top)
						m_stack.get(m_stack.size() - 1).restart().resume();
				}
			Thread.sleep(50);
		}
		while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	private void follow(Intent intent)
	{
		String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		Class<?> c = null;
		try
		{
			c = cls == null ? null : Class.forName(cls);
		}
		catch (ClassNotFoundException e)
		{
			// outside the app
		}
		if (c == null || !Activity.class.isAssignableFrom(c))
		{
			System.out.println("  (leaves the app: " + intent + ")");
			return;
		}
		System.out.println("  starts " + c.getSimpleName());
		ActivityController<? extends Activity> top = m_stack.get(m_stack.size() - 1);
		if (!top.get().isFinishing())
			top.pause().stop();
		m_stack.add(Robolectric.buildActivity((Class<? extends Activity>) c, intent).setup());
	}

	private View root()
	{
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : current().findViewById(android.R.id.content);
	}

	private View find(String name)
	{
		int id = current().getResources().getIdentifier(name, "id", "com.obdator.security.trial30");
		if (id == 0)
			id = current().getResources().getIdentifier(name, "id", "android");
		return find(root(), name, id);
	}

	private View find(View v, String name, int id)
	{
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if ((id != 0 && v.getId() == id) || (v instanceof TextView && name.equalsIgnoreCase(((TextView) v).getText().toString())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View f = find(((ViewGroup) v).getChildAt(i), name, id);
				if (f != null)
					return f;
			}
		return null;
	}

	private EditText firstEditText(View v)
	{
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** Prints the screen (activity, texts, ids of clickable views; the dialog on top) and saves a screenshot. */
	private void show(String step) throws Exception
	{
		Activity a = current();
		System.out.println("== screen: " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"" + (a.isFinishing() ? " (finished: the app is closed)" : ""));
		print(a.findViewById(android.R.id.content), "  ");
		Dialog d = dialog();
		if (d != null)
		{
			System.out.println("  == dialog on top:");
			print(d.getWindow().getDecorView(), "    ");
		}
		String file = String.format("%02d-%s.png", m_shot++, step.replaceAll("[^A-Za-z0-9]+", "_"));
		save(a.findViewById(android.R.id.content), new File(m_out, file));
		if (d != null)
			save(d.getWindow().getDecorView(), new File(m_out, file.replace(".png", "-dialog.png")));
		System.out.println("  screenshot: " + new File(m_out, file));
	}

	private void print(View v, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() > 0 ? idName(v) : null;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + (v instanceof EditText ? "[edit] " : "") + "\"" + ((TextView) v).getText() + "\"" + (id != null ? " (" + id + ")" : "")
				+ (v.isClickable() ? " [click]" : ""));
		else if (v.isClickable() && id != null)
			System.out.println(indent + "[click] " + id);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}

	private static String idName(View v)
	{
		try
		{
			return v.getResources().getResourceEntryName(v.getId());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void save(View v, File file) throws Exception
	{
		if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0)
			return;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(file))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
