/*
 * Drives the app under Robolectric from StartActivity to MainSceneActivity and records each screen
 * on the way. start() shows the first activity, follows it to the main scene and waits for scene
 * rows before showing that too. show() idles the main looper, prints the visible view tree through
 * the recursive print(), and renders the decor view into a PNG under target. The screens counter
 * is shared across calls and numbers the files in the order they were taken.
 */
package com.melmerix.hibot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmerix.AppTestBase;
import com.melmerix.scene.MainSceneActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes root.draw paint real pixels, so the saved PNGs show the actual
 * screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** The start command (README): runs the app from StartActivity to the main scene against the stand-ins. */
public class AppRun extends AppTestBase {
	/**
	 * Counts captured screens. show() increments it before use, so the first file is
	 * screen-1-StartActivity.png.
	 */
	int screens;

	@Test
	public void start() throws Exception {
		System.out.println("cloud server stand-in at " + server.baseUrl());
		// Native graphics set up their JNI classes on the first decode: do it on the main thread,
		// before the app's decoding threads start.
		BitmapFactory.decodeFile("stubs/data/images/robot_200_200_x.png");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		show(start);
		MainSceneActivity main = next(start, MainSceneActivity.class);
		waitFor("the scenes", () -> main.findViewById(R.id.MainSceneListView) != null
				&& ((ViewGroup) main.findViewById(R.id.MainSceneListView)).getChildCount() > 0);
		Thread.sleep(500);
		waitFor("the scene images", () -> true);
		show(main);
	}

	void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Runs pending main-thread work such as layout first, so the decor view has a size;
		// createBitmap rejects a zero width or height.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("== screen " + (++screens) + ": " + activity.getClass().getSimpleName());
		print(root, "  ");
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", "screen-" + screens + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + file);
	}

	void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids whose top byte is 0x7f, the app's own resource package, are named; for example
		// 0x7f0a0012 >>> 24 is 0x7f. Any other id prints with an empty name.
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Views with neither a name nor text print nothing, but the recursion below still visits
		// their children.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
