/*
 * Lays children out left to right and wraps them onto a new row when the running width, margins
 * included, passes the layout's width. onMeasure counts rows to size the height, and onLayout
 * repeats the same wrapping test to place each child. Both give every row the first child's height
 * plus margins, so rows come out evenly spaced.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AutoLineLinearLayout extends LinearLayout{

  public AutoLineLinearLayout(Context context,
      AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if(getChildCount()==0){
      super.onLayout(changed, l, t, r, b);
      return;
    }
    // Holds the child index at which each row starts; row 0 starts at index 0, and the last entry
    // is the row the current child belongs to.
    final List<Integer> lines = new ArrayList<>();
    lines.add(0);
    int widthSum=0;
    for(int i = 0; i < getChildCount(); i++){
      View child = getChildAt(i);
      LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

      widthSum+=child.getMeasuredWidth()+layoutParams.leftMargin+layoutParams.rightMargin;

      // Wrapping example: with a width of 300 and children 120 wide without margins, the sums are
      // 120, 240 and 360, so the third child (index 2) opens row 1 and the sum restarts at its own
      // 120.
      if(widthSum>getMeasuredWidth()){
        lines.add(i);

        widthSum=child.getMeasuredWidth()+layoutParams.leftMargin+layoutParams.rightMargin;
      }

      int lineIndex = lines.size() - 1;
      int startIndex = lines.get(lineIndex);
      int widthSum2=0;
      // The summed widths and margins of the children already placed on this row give the start of
      // this child, and its own leftMargin is then added.
      for(int j = startIndex; j < i; j++) {
        widthSum2 += getChildAt(j).getMeasuredWidth()
            + ((LayoutParams) getChildAt(j).getLayoutParams()).leftMargin
            + ((LayoutParams) getChildAt(j).getLayoutParams()).rightMargin;
      }
      int left=widthSum2+layoutParams.leftMargin;
      // top is the row index times one row height, taken from child 0, plus this child's
      // topMargin.
      int top = (getChildAt(0).getMeasuredHeight()+layoutParams.topMargin+layoutParams.bottomMargin)*lineIndex+layoutParams.topMargin;
      child.layout(left, top, left+child.getMeasuredWidth(), top+child.getMeasuredHeight());
    }

  }

  @Override
  protected void onMeasure(int widthMeasureSpec,
      int heightMeasureSpec) {
    int selfWith = MeasureSpec.getSize(widthMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    if(getChildCount()==0){
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    int widthSum=0;
    int widthUnit=1;
    // The view counts rows only when its height is not fixed; with EXACTLY the given height is
    // kept and the children are just measured.
    if(heightMode==MeasureSpec.AT_MOST || heightMode==MeasureSpec.UNSPECIFIED){
      for(int i = 0; i < getChildCount(); i++){
        View child = getChildAt(i);

        if(child.getVisibility()==GONE){
          continue;
        }

        LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

        measureChild(child, widthMeasureSpec,  heightMeasureSpec);

        widthSum+=child.getMeasuredWidth()+layoutParams.leftMargin+layoutParams.rightMargin;

        if(widthSum>selfWith){

          widthSum=child.getMeasuredWidth()+layoutParams.leftMargin+layoutParams.rightMargin;
          widthUnit++;
        }
      }
      LayoutParams layoutParams = (LayoutParams) getChildAt(0).getLayoutParams();
      // Height is the row count times the first child's height plus its vertical margins; rows of
      // 40 with margins of 4 above and below and two rows give 96.
      selfHeight=(getChildAt(0).getMeasuredHeight()+layoutParams.topMargin+layoutParams.bottomMargin)*widthUnit;
    }else{
      measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    // Width is always the spec's size, whatever its mode.
    setMeasuredDimension(selfWith, selfHeight);

  }

}
