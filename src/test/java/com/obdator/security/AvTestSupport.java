package com.obdator.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.obdator.engine.scan.DefinitionCategoryEnum;
import com.obdator.engine.scan.MalwareFoundFileStore;
import com.obdator.engine.scan.ProtectionStarter;
import com.obdator.security.antivirus.AvDetection;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the antivirus tests share: a device with threats, waiting. */
final class AvTestSupport {
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	private AvTestSupport() {
	}

	static File write(File f, String content) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes("ISO-8859-1"));
		}
		return f;
	}

	static File externalFile(String name, String content) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return write(new File(Environment.getExternalStorageDirectory(), name), content);
	}

	static void install(Application app, String pkg, File apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = apk.getAbsolutePath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** A file threat as a scan records it: the EICAR file on external storage among the last scan's matches. */
	static AvDetection fileThreat(Application app, String name) throws Exception {
		File f = externalFile(name, EICAR);
		AvDetection d = new AvDetection(false, null, f.getName(), "EICAR-Test-File", DefinitionCategoryEnum.Malware, f.getAbsolutePath());
		MalwareFoundFileStore.STORE.add(app, d);
		return d;
	}

	/** ProtectionStarter's storage watchers (it keeps those an earlier test's application started). */
	static Field observers() throws Exception {
		Field f = ProtectionStarter.class.getDeclaredField("s_observers");
		f.setAccessible(true);
		return f;
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
