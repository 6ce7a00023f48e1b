package animation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens and closes a panel by animating its height, so the views below slide along with it. The
 * duration is the platform's short animation time.
 */
public class AnimationHelper {

    private AnimationHelper() {
    }

    /**
     * Makes the view visible and grows it from zero to its wrapped height. At the end the height
     * goes back to WRAP_CONTENT so later content changes still resize it.
     */
    public static void expand(final View view, Context context) {
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Height 1 rather than 0: some layouts skip a child of height 0 before the first frame.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration(context));
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view from its current height to zero and then hides it (GONE). The height is
     * reset to WRAP_CONTENT so a later expand measures it afresh.
     */
    public static void collapse(final View view, Context context) {
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration(context));
        view.startAnimation(animation);
    }

    private static long duration(Context context) {
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
}
