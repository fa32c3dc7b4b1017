/*
 * Native graphics mode makes drawing the decor view produce real pixels, so the saved PNG shows
 * the screen as laid out. The printed tab line marks the selected tab with a star.
 */
package com.v1.v1golf2.library;

import static com.v1.v1golf2.library.TestSupport.await;
import static com.v1.v1golf2.library.TestSupport.rows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): runs the launcher screen against the backend stand-in, lets the first
 * Models sync finish, prints what the screen shows and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.backend();
		LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		final ListView list = ModelsTabTest.models(activity).getListView();
		await(() -> !rows(list).isEmpty());
		System.out.println("== " + activity.getTitle());
		SwipeyTabs tabs = activity.findViewById(R.id.swipeytabs);
		for (int i = 0; i < tabs.getChildCount(); i++)
			System.out.println("[" + ((TextView) tabs.getChildAt(i)).getText() + (tabs.getChildAt(i).isSelected() ? "*" : "") + "]");
		for (String row : rows(list))
			System.out.println("  " + row);
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, and draw paints the whole window into it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist relative to the working directory, or
		// FileOutputStream throws. PNG is lossless, so the quality value has no effect.
		try (FileOutputStream out = new FileOutputStream("target/library.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/library.png");
	}
}
