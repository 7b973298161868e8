/*
 * Stand-in for the Android system launcher: it starts the real MainActivity under Robolectric,
 * lets the main looper run until the first page is built, writes a PNG of the screen to
 * target/screen.png and prints the texts on screen. Run it with `mvn -B -q test -Dtest=Launcher`.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dornebex.yixue.offline.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Launcher {
  @Test public void start() throws Exception {
    // buildActivity starts the activity with an intent that names only its class, without the
    // ACTION_MAIN action and launcher category a system launcher sends.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View screen = activity.getWindow().getDecorView();
    List<String> shown = texts(screen, new ArrayList<>());
    // The library opens on a background thread; the page is built once the screen stops changing.
    for (int stable = 0, waited = 0; stable < 10 && waited < 600; waited++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
      List<String> now = texts(screen, new ArrayList<>());
      stable = now.equals(shown) ? stable + 1 : 0;
      shown = now;
    }
    screen.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 800, 1600);
    Bitmap bitmap = Bitmap.createBitmap(800, 1600, Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    for (String text : shown) System.out.println(text);
    System.out.println("Screen written to target/screen.png");
  }

  static List<String> texts(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
    return out;
  }
}
