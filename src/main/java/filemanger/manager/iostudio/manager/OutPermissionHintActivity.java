/*
 * Transparent hint overlay that shows a text and an icon taken from the intent and closes on the
 * first touch anywhere.
 */
package filemanger.manager.iostudio.manager;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.IconTextItemBinding;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.Intrinsics;

public final class OutPermissionHintActivity extends AppCompatActivity {
   private IconTextItemBinding binding;

   /**
    * Every touch event, starting with the first down, finishes the activity and is consumed, so no
    * view inside ever receives it.
    */
   public boolean dispatchTouchEvent(MotionEvent event) {
      this.finish();
      return true;
   }

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.af);
      View content = this.findViewById(android.R.id.content);
      // The binding is attached to the first child of the content frame; if there is none,
      // checkNotNull throws and the screen cannot start.
      ViewGroup group = content instanceof ViewGroup ? (ViewGroup)content : null;
      View child = null;
      if (group != null) {
         child = group.getChildAt(0);
      }

      Intrinsics.checkNotNull(child);
      this.binding = IconTextItemBinding.bind(child);
      this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      String hintText = this.getIntent().getStringExtra("hintText");
      // hintText is null when its extra is absent, and hintImg falls back to -1.
      int hintImg = this.getIntent().getIntExtra("hintImg", -1);
      IconTextItemBinding current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      current.title.setText(hintText);
      current = this.binding;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("binding");
         current = null;
      }

      current.icon.setImageResource(hintImg);
   }
}
