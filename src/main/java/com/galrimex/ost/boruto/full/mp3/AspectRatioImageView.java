/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the layout
 * attributes once into final fields. onMeasure may first cap the available content box at a
 * fraction of a chosen ancestor's size. It then uses the adjust bits to derive the width, the
 * height or both, and passes EXACTLY specs to ImageView's own measuring. With no drawable, no
 * adjust bit or no intrinsic size, it measures with the incoming specs unchanged.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean adjustHeight;
  private final boolean adjustWidth;
  /**
   * The default of -1 (attribute absent) disables the ancestor cap.
   */
  private final int anchorId;
  /**
   * Fractions of the anchor's size. When both keep their default of 1, the anchor search is
   * skipped, so a cap needs an anchor and at least one ratio other than 1.
   */
  private final double widthRatio, heightRatio;

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray a = context.obtainStyledAttributes(
      attrs, R.styleable.AspectRatioImageView, defStyle, 0
    );
    // adjust is a bit mask: bit 1 lets the width drive the size, bit 2 the height; both set
    // means fit inside the available box.
    this.adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
    this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
    this.anchorId = a.getResourceId(R.styleable.AspectRatioImageView_limitAnchor, -1);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    MeasureSpec.getMode(widthMeasureSpec);
    MeasureSpec.getMode(heightMeasureSpec);
    MeasureSpec.getSize(widthMeasureSpec);
    MeasureSpec.getSize(heightMeasureSpec);
    final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    final int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Available content size is the spec size minus padding; the padding is added back to each
    // computed size below.
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Limit the available space to a fraction of the anchor ancestor's size
    if (anchorId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View iter = (View)getParent();
      while (iter != null) {
        if (iter.getId() == anchorId) {
          final ViewGroup.LayoutParams lp = iter.getLayoutParams();
          if (lp != null) {
            // A positive layout width is used directly. Otherwise (match or wrap content, or 0)
            // the anchor's last measured width is used. Example: width 600, ratio 0.5 and padding
            // 20 give 280.
            final double anchorAvailableWidth = (lp.width > 0)
              ? (((double)lp.width * widthRatio) - horizontalPadding)
              : (((double)iter.getMeasuredWidth() * widthRatio) - horizontalPadding);
            final double anchorAvailableHeight = (lp.height > 0)
              ? (((double)lp.height * heightRatio) - verticalPadding)
              : (((double)iter.getMeasuredHeight() * heightRatio) - verticalPadding);
            // The cap only ever shrinks the space. A non-positive anchor result, such as from an
            // anchor measured at 0, leaves the space as it was.
            if (anchorAvailableHeight > 0.0 && (availableHeight > anchorAvailableHeight)) {
              availableHeight = anchorAvailableHeight;
            }
            if (anchorAvailableWidth > 0.0 && (availableWidth > anchorAvailableWidth)) {
              availableWidth = anchorAvailableWidth;
            }
          }
          // The search stops at the first ancestor with the id, even when that ancestor has no
          // layout params.
          break;
        } else
          // The root view's parent is not a View, which ends the search without an anchor.
          iter = (iter.getParent() instanceof View) ? (View)iter.getParent() : null;
      }
    }
    final Drawable d = getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        final double imgWidth = (double)d.getIntrinsicWidth();
        final double imgHeight = (double)d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1 here, which falls through to the incoming
        // specs.
        if (imgWidth > 0.0 && imgHeight > 0.0) {
          final double widthScale = Math.abs(availableWidth / imgWidth);
          final double heightScale = Math.abs(availableHeight / imgHeight);
          // Fit inside both limits, so the smaller scale wins. Example: 300x300 available and a
          // 200x100 drawable give scales 1.5 and 3, so 1.5 and a 300x150 content size.
          final double scale = Math.min(widthScale, heightScale);
          // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative sizes.
          final int width = ((int)((imgWidth * scale) + 0.5)) + horizontalPadding;
          final int height = ((int)((imgHeight * scale) + 0.5)) + verticalPadding;
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
          );
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (adjustWidth) {
        final double imgWidth = (double)d.getIntrinsicWidth();
        if (imgWidth > 0.0) {
          final double imgHeight = (double)d.getIntrinsicHeight();
          // The width follows the parent's spec and the height is derived from it. Example: 300
          // available and a 200x100 drawable give 150.5, cast to 150, plus vertical padding.
          final int height = ((int)(((availableWidth * imgHeight) / imgWidth) + 0.5)) + verticalPadding;
          super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
          );
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (adjustHeight) {
        final double imgHeight = (double)d.getIntrinsicHeight();
        if (imgHeight > 0.0) {
          final double imgWidth = (double)d.getIntrinsicWidth();
          // Mirror of the width case: the width is derived from the available height and the
          // height spec is passed through.
          final int width = ((int)(((availableHeight * imgWidth) / imgHeight) + 0.5)) + horizontalPadding;
          super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            heightMeasureSpec
          );
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
