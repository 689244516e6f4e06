package tmpcheck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.test.core.app.ApplicationProvider;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// temporary check by helper "layouts"; deleted after the run
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateCheckTmp {
  @Test
  public void inflateAll() throws Exception {
    Context app = ApplicationProvider.getApplicationContext();
    Context ctx = new ContextThemeWrapper(app, files.fileexplorer.filemanager.R.style.AppTheme);
    LayoutInflater inf = LayoutInflater.from(ctx);
    int ok = 0, bad = 0;
    for (File f : new File("src/main/res/layout").listFiles()) {
      String n = f.getName().replace(".xml", "");
      try {
        inf.inflate(files.fileexplorer.filemanager.R.layout.class.getField(n).getInt(null), new FrameLayout(ctx), false);
        ok++;
      } catch (Throwable t) {
        Throwable c = t; while (c.getCause() != null) c = c.getCause();
        System.out.println("LAYOUTFAIL " + n + " // " + c);
        bad++;
      }
    }
    for (File f : new File("src/main/res/menu").listFiles()) {
      String n = f.getName().replace(".xml", "");
      try {
        Menu m = new MenuBuilder(ctx);
        new SupportMenuInflater(ctx).inflate(files.fileexplorer.filemanager.R.menu.class.getField(n).getInt(null), m);
      } catch (Throwable t) {
        System.out.println("MENUFAIL " + n + " : " + t);
      }
    }
    System.out.println("LAYOUTS ok=" + ok + " bad=" + bad + " string7=" + ctx.getString(0x7f100007, 3) + " layout=" + ctx.getResources().getResourceName(2131427490) + " drawable=" + ctx.getResources().getResourceName(2131165522) + " " + ctx.getResources().getDrawable(2131165522, null));
  }
}
