/*
 * Stand-in for ShowcaseView (with the Builder.setId and ShotStateStore.reset members the app
 * uses): a plain overlay over the activity's content view, dimmed dark with a white ring around
 * the target and the title (white, bold) and text (light grey) on the half away from the target.
 * show() adds it and calls onShowcaseViewShow; a click hides it, calling onShowcaseViewHide, then
 * removing it, then onShowcaseViewDidHide. A showcase with an id is shown only once (see
 * ShotStateStore); showing it again adds nothing and only posts onShowcaseViewDidHide to the main
 * looper, so that chains of showcases go on. setStyle is kept; the overlay uses its own colours.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class ShowcaseView extends FrameLayout {

    private static final OnShowcaseEventListener NO_LISTENER = new OnShowcaseEventListener() {
        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
        }
    };

    private final LinearLayout textBlock;
    private final TextView titleView;
    private final TextView textView;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Activity activity;
    private ViewTarget target;
    private String id;
    private int style;
    private OnShowcaseEventListener listener = NO_LISTENER;

    public ShowcaseView(Context context) {
        this(context, null);
    }

    public ShowcaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        setWillNotDraw(false);
        setBackgroundColor(Color.argb(220, 20, 20, 20));
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlay();
            }
        });

        int padding = (int) dp(24);
        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        textBlock.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        textView = new TextView(context);
        textView.setTextColor(Color.rgb(235, 235, 235));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textBlock.addView(titleView);
        textBlock.addView(textView);
        addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(4));
        ringPaint.setColor(Color.WHITE);
    }

    /** Puts the showcase over the activity, unless it has an id that was shown before. */
    public void show() {
        if (getParent() != null || activity == null) {
            return;
        }
        if (id != null) {
            if (ShotStateStore.hasShot(activity, id)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onShowcaseViewDidHide(ShowcaseView.this);
                    }
                });
                return;
            }
            ShotStateStore.storeShot(activity, id);
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            content = (ViewGroup) activity.getWindow().getDecorView();
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onShowcaseViewShow(this);
    }

    private void hideOverlay() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        listener.onShowcaseViewHide(this);
        parent.removeView(this);
        listener.onShowcaseViewDidHide(this);
    }

    /** The target's centre in this view's coordinates, or null without a target. */
    private Point targetPoint() {
        if (target == null) {
            return null;
        }
        Point point = target.getPoint();
        int[] own = new int[2];
        getLocationInWindow(own);
        point.offset(-own[0], -own[1]);
        return point;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int blockHeight = textBlock.getMeasuredHeight();
        Point point = targetPoint();
        int blockTop = point != null && point.y < height / 2 ? height - blockHeight : 0;
        textBlock.layout(0, blockTop, textBlock.getMeasuredWidth(), blockTop + blockHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Point point = targetPoint();
        if (point != null) {
            canvas.drawCircle(point.x, point.y, dp(40), ringPaint);
        }
        super.dispatchDraw(canvas);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public static class Builder {

        private final ShowcaseView showcaseView;

        /** useNewStyle is accepted for the call's sake; there is one style. */
        public Builder(Activity activity, boolean useNewStyle) {
            showcaseView = new ShowcaseView(activity);
        }

        public Builder setTarget(ViewTarget target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            showcaseView.titleView.setText(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.textView.setText(text);
            return this;
        }

        public Builder setStyle(int style) {
            showcaseView.style = style;
            return this;
        }

        /** Makes the showcase single-shot under this id. */
        public Builder setId(String id) {
            showcaseView.id = id;
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            showcaseView.listener = listener != null ? listener : NO_LISTENER;
            return this;
        }

        public ShowcaseView build() {
            return showcaseView;
        }
    }
}
