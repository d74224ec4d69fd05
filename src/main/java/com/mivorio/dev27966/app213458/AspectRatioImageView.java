package com.mivorio.dev27966.app213458;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's intrinsic aspect ratio, fitting width, height or both. The
 * allowed area can be capped to a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
  private final boolean widthDriven;
  private final boolean heightDriven;
  private final int parentViewId;
  private final double heightRatio;
  private final double widthRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Attribute 0 holds flags: bit 1 = width driven, bit 2 = height driven
    this.widthDriven = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
    this.heightDriven = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
    // -1 means no ancestor cap. The ratios default to 1.0, and with neither flag set measuring
    // falls through to plain ImageView behaviour.
    this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Determine the padding for the view
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();
    double parentALlowedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double parentAllowedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // See if we can get the actual parent view size
    if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      ViewParent parent = getParent();
      while (parent instanceof View) {
        // The walk stops at the first ancestor with the id, or at the first parent that is not a
        // View (the window's root) if none matches.
        View parentView = (View) parent;
        if (parentView.getId() == parentViewId) {
          ViewGroup.LayoutParams parentLp = parentView.getLayoutParams();
          if (parentLp != null) {
            double maxWidth = 0;
            double maxHeight = 0;

            // A fixed layout size (> 0) is used directly. match_parent and wrap_content are
            // negative constants, so the ancestor's measured size is used instead. Example: width
            // 400, ratio 0.5, padding 20 gives a cap of 180.
            if (parentLp.width > 0) {
              maxWidth = parentLp.width * widthRatio - paddingWidth;
            } else {
              maxWidth = parentView.getMeasuredWidth() * widthRatio - paddingWidth;
            }

            if (parentLp.height > 0) {
              maxHeight = parentLp.height * heightRatio - paddingHeight;
            } else {
              maxHeight = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
            }

            // We have a parent view!  Let's see if we can make it smaller than the parent
            if (maxWidth > 0 && parentALlowedWidth > maxWidth) {
              parentALlowedWidth = maxWidth;
            }
            if (maxHeight > 0 && parentAllowedHeight > maxHeight) {
              parentAllowedHeight = maxHeight;
            }
          }
          break;
        }
        parent = ((View)parent).getParent();
      }
    }

    Drawable drawable = getDrawable();
    if (drawable != null) {
      if (widthDriven && heightDriven) {
        // Maximize the view size in both directions while keeping the image ratio
        double drawableWidth =  drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();

        if (drawableWidth > 0 && drawableHeight > 0) {
          // What ratio do we need to maximize the image in this area and retain the ratio
          double ratio = Math.min(Math.abs(parentALlowedWidth / drawableWidth), Math.abs(parentAllowedHeight / drawableHeight));

          double newWidthSize = drawableWidth * ratio;
          double newHeightSize = drawableHeight * ratio;

          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(newWidthSize + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)(newHeightSize + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
          return;
        }

      } else if (widthDriven) {
        // Get size of the image and maximize it's width within the
        // allowed area
        double width = drawable.getIntrinsicWidth();

        if (width > 0) {
          double height = drawable.getIntrinsicHeight();
          // The width spec is kept and the height is derived from it. An allowed width of 300 with
          // a 200x100 drawable gives a height of 150.
          double newHeight = parentALlowedWidth * height / width;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
          return;
        }
      } else if (heightDriven) {
        // Maximize height
        double height = drawable.getIntrinsicHeight();
        if (height > 0) {
          double width = drawable.getIntrinsicWidth();
          double newWidth = parentAllowedHeight * width / height;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
              heightMeasureSpec);
          return;
        }
      }

      // Reached when the drawable reports no intrinsic size, which Drawable signals with -1.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
