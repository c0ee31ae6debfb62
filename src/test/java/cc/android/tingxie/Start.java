/*
 * Starts MainActivity under Robolectric, waits until its list has rows, then prints each visible
 * non-empty text in the window and saves a PNG of it. The wait comes first, so both the printed
 * texts and the picture show the filled list. Native graphics mode is what makes draw produce real
 * pixels.
 */
package cc.android.tingxie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, with the server replacement on 127.0.0.1,
 * prints the texts of the first screen and writes target/start.png.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = main.getWindow().getDecorView();
		// A child count above zero means the list has laid out at least one row.
		waitFor(() -> ((ListView) root.findViewById(R.id.listView1)).getChildCount() > 0);
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("First screen:" + texts);
		// Uses the decor view's laid-out size, so this depends on the layout done by setup();
		// createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first, in child order. A view that is not VISIBLE is skipped
	 * together with all of its children. Buttons and EditTexts are TextViews too, so their texts
	 * are collected as well.
	 */
	private static void collect(View v, StringBuilder texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}
}
