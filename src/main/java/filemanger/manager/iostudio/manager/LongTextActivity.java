/*
 * Shows a titled page of paragraphs chosen by the "type" extra; only type 1001 fills in a title
 * and five strings, while any other type leaves the title and content views untouched. Each string
 * becomes its own text view appended to the content layout, and the toolbar home button acts as
 * Back.
 */
package filemanger.manager.iostudio.manager;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;

import app.util.DimenUtils;
import app.util.ThemeManager;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LongTextActivity extends ThemedActivity {
   public static final LongTextActivity.Companion companion = new LongTextActivity.Companion((DefaultConstructorMarker)null);

   /**
    * Appends one text view per string resource in array order, at 14 sp with a 10 dp top padding
    * that spaces the paragraphs and a 21 dp line height; an empty array adds nothing.
    */
   private final void addTextViews(LinearLayout layout, Integer[] textIds) {
      Integer[] ids = textIds;
      int count = textIds.length;

      for(int index = 0; index < count; ++index) {
         int textId = ids[index].intValue();
         AppCompatTextView textView = new AppCompatTextView(this);
         textView.setText(this.getString(textId));
         textView.setTextSize(14.0F);
         textView.setTextColor(ThemeManager.getThemeColor(R.attr.ht));
         textView.setPadding(0, DimenUtils.dpToPx(10.0F), 0, 0);
         textView.setLineHeight(DimenUtils.dpToPx(21.0F));
         layout.addView(textView);
      }

   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setHomeButtonEnabled(true);
      ActionBar actionBar = this.getSupportActionBar();
      Intrinsics.checkNotNull(actionBar);
      actionBar.setHomeAsUpIndicator(R.drawable.hl);
      // The title view is used without a null check, so the layout must contain it; content is
      // checked only when type is 1001.
      TextView titleView = (TextView)this.findViewById(files.fileexplorer.filemanager.R.id.title);
      LinearLayout content = (LinearLayout)this.findViewById(files.fileexplorer.filemanager.R.id.content);
      if (this.getIntent().getIntExtra("type", 0) == 1001) {
         this.setTitle(R.string.ua);
         titleView.setText(R.string.tz);
         Integer[] textIds = new Integer[]{R.string.tt, R.string.tu, R.string.tv, R.string.tw, R.string.tx};
         Intrinsics.checkNotNull(content);
         this.addTextViews(content, textIds);
      }

   }

   public boolean onOptionsItemSelected(MenuItem item) {
      Intrinsics.checkNotNullParameter(item, "item");
      // Home is handled as Back and consumed; other items go to the base class.
      if (item.getItemId() == android.R.id.home) {
         this.onBackPressed();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   protected int getLayoutId() {
      return R.layout.ac;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
