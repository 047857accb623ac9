/*
 * Sizes an image view from its drawable's intrinsic aspect ratio during measurement. Attributes
 * read once in the constructor choose whether the width, the height, or both drive the size. They
 * can also name an ancestor view whose size, scaled by width and height ratios, caps the available
 * space. onMeasure first works out the space left after padding, narrows it against that ancestor,
 * then turns the drawable's proportions into exact measure specs for super.onMeasure; without a
 * drawable or a usable intrinsic size it passes the parent's specs through unchanged.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that has a fixed aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

   private final boolean sizeByWidth;
   private final boolean sizeByHeight;
   /**
    * Multipliers for the reference ancestor's height and width; they are read nowhere else.
    */
   private final double heightRatio;
   private final double widthRatio;
   /**
    * Id of the ancestor whose size caps the measured space; it is only consulted when at least one
    * ratio differs from 1.
    */
   private final int referenceViewId;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // adjustBy is a bit mask: 0x1 sizes by width and 0x2 by height, so a value of 3 sets both
      // flags.
      sizeByWidth = (array.getInt(R.styleable.AspectRatioImageView_adjustBy, 0) & 0x1) == 0x1;
      sizeByHeight = (array.getInt(R.styleable.AspectRatioImageView_adjustBy, 0) & 0x2) == 0x2;
      
      // NO_ID means there is no reference view, and both ratios default to 1.
      referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
      widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
      heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
      // recycle hands the TypedArray back to the framework, so it must come after the last
      // attribute read.
      array.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      final int horizontalPadding = getPaddingLeft() + getPaddingRight();
      final int verticalPadding = getPaddingTop() + getPaddingBottom();

      // Available content size is the spec size minus padding; it is negative when the padding is
      // larger than the spec size.
      double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
      double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
      // With both ratios at 1 the reference view is skipped even when one is set; otherwise the
      // walk climbs parent by parent looking for the id.
      if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
         View ancestor = getParent() instanceof View ? (View)getParent() : null;
         while (ancestor != null) {
            if (ancestor.getId() == referenceViewId) {
               final ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
               if (lp != null) {
                  // A fixed positive layout width wins; MATCH_PARENT or WRAP_CONTENT (negative
                  // values) fall back to the ancestor's last measured width. That width is 0
                  // before its first measure, which gives a cap that is not positive and is
                  // ignored below. Example: measured width 1000, widthRatio 0.5, padding 20 gives
                  // a cap of 480.
                  final double referenceWidth = lp.width > 0 ? lp.width
                     : ancestor.getMeasuredWidth(); 
                  final double referenceMaxWidth = referenceWidth * widthRatio - horizontalPadding;
                  final double referenceMaxHeight = lp.height > 0 ?
                     lp.height * heightRatio - verticalPadding
                     : ancestor.getMeasuredHeight() * heightRatio - verticalPadding;
                  // Caps can only lower a limit, never raise it.
                  if (referenceMaxWidth > 0) {
                     if (maxWidth > referenceMaxWidth) {
                        maxWidth = referenceMaxWidth;
                     }
                  }
                  if (referenceMaxHeight > 0) {
                     if (maxHeight > referenceMaxHeight) {
                        maxHeight = referenceMaxHeight;
                     }
                  }
               }
               // The search stops at the first ancestor with the matching id, whether or not it
               // had layout params.
               break;
            } else {
               // The window root's parent is no View, and the search ends there.
               ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
            }
         }
      }

      Drawable d = getDrawable();

      if (d != null) {
         if (sizeByWidth && sizeByHeight) {
            final double imageWidth = d.getIntrinsicWidth();
            final double imageHeight = d.getIntrinsicHeight();
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no intrinsic
            // size, such as a plain color, so those fall back to the parent's specs.
            if (imageWidth > 0.0 && imageHeight > 0.0) {
               // The smaller scale fits the whole image within both limits. Example: a 200x100
               // image with maxWidth 400 and maxHeight 100 gives scales 2 and 1, so 1 is used and
               // the view is 200x100 plus padding. Math.abs turns a negative limit into a positive
               // scale.
               final double ratio = Math.min( 
                     Math.abs(maxWidth / imageWidth), 
                     Math.abs(maxHeight / imageHeight) 
               );
               // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
               final int viewWidth = (int)(ratio * imageWidth + 0.5) + horizontalPadding;
               final int viewHeight = (int)(ratio * imageHeight + 0.5) + verticalPadding;
               super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (sizeByWidth) {
            final double imageWidth = d.getIntrinsicWidth();
            if (imageWidth > 0.0) {
               // The width keeps the parent's spec and only the height is forced to EXACTLY. For
               // example, a 100x50 image with maxWidth 300 gives a height of 150 plus vertical
               // padding.
               // Scale the image height to the available width
               final int viewHeight = (int)(0.5 + maxWidth * d.getIntrinsicHeight() / imageWidth) + verticalPadding;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight,
                     MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if (sizeByHeight) {
            final double imageHeight = d.getIntrinsicHeight();
            if (imageHeight > 0.0) {
               // Scale the image width to the available height
               final int viewWidth = (int)(0.5 + maxHeight * d.getIntrinsicWidth() / imageHeight) + horizontalPadding;
               super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                     heightMeasureSpec);
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
            // With neither flag set, the view measures as a plain ImageView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }
}
