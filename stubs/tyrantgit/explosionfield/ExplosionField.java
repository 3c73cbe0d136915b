// Stand-in for tyrantgit's ExplosionField (not served by Maven Central): a layer over an activity's window
// that makes a view burst away. Here the burst is a short grow-and-fade of the view itself, after which the
// view is hidden and the listener hears the end.
package tyrantgit.explosionfield;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class ExplosionField extends View {

    private static final long DURATION = 300;

    private Animation.AnimationListener listener;

    public ExplosionField(Context context) {
        super(context);
    }

    public static ExplosionField attach2Window(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        ExplosionField explosionField = new ExplosionField(activity);
        rootView.addView(explosionField, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return explosionField;
    }

    public void setListener(Animation.AnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike tyrantgit's ExplosionField, which shrinks and fades the view while particles cut from
     * its bitmap fly across this layer, this stub grows the view and draws nothing on the layer.
     */
    public void explode(final View view) {
        AnimationSet burst = new AnimationSet(true);
        burst.addAnimation(new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        burst.addAnimation(new AlphaAnimation(1f, 0f));
        burst.setDuration(DURATION);
        burst.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });
        view.startAnimation(burst);
    }
}
