// Stand-in for the Wearable support library's WatchViewStub, which no registry here serves. Once
// attached it inflates its rectLayout or roundLayout attribute by the screen's shape, then calls
// the listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Inflates the round or rectangular layout named in its attributes when first attached without
 * children, choosing by the configuration's screen shape, then notifies any set listener.
 */
public class WatchViewStub extends FrameLayout {
    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int rectLayout;
    private int roundLayout;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("rectLayout".equals(attrs.getAttributeName(i))) {
                rectLayout = attrs.getAttributeResourceValue(i, 0);
            } else if ("roundLayout".equals(attrs.getAttributeName(i))) {
                roundLayout = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getChildCount() == 0) {
            boolean round = getResources().getConfiguration().isScreenRound();
            LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this);
            if (listener != null) {
                listener.onLayoutInflated(this);
            }
        }
    }
}
