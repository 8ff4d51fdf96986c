// Stand-in for the FloatWindow library (com.yhao.floatwindow), written for this project.
package com.yhao.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * One floating window over other apps, put up through WindowManager.
 * <pre>
 * FloatWindow.with(context).setView(v).setWidth(w).setHeight(h).setX(x).setY(y)...build();
 * FloatWindow.get().show(); FloatWindow.get().hide(); FloatWindow.destroy();
 * </pre>
 * build() does not show the window. Without the overlay permission the window is never shown and
 * the PermissionListener hears onFail. Calls belong on the main thread.
 */
public final class FloatWindow {
    private static final String TAG = "FloatWindow";

    private static Overlay sWindow;

    private FloatWindow() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** The window built last, or null when none was built or it was destroyed. */
    public static Overlay get() {
        return sWindow;
    }

    /** Removes the window for good and forgets it. */
    public static void destroy() {
        if (sWindow != null) {
            sWindow.dismiss();
            sWindow = null;
        }
    }

    static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static final class Builder {
        private final Context context;
        private View view;
        private int width = WindowManager.LayoutParams.WRAP_CONTENT;
        private int height = WindowManager.LayoutParams.WRAP_CONTENT;
        private int x;
        private int y;
        private int slideLeftMargin;
        private int slideRightMargin;
        private long moveDuration = 300;
        private TimeInterpolator moveInterpolator;
        private ViewStateListener viewStateListener;
        private PermissionListener permissionListener;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        /**
         * Accepted for the caller and not applied: this stand-in does not follow the app going to
         * the background; the window stays as show()/hide() left it.
         */
        public Builder setDesktopShow(boolean show) {
            return this;
        }

        /**
         * Accepted for the caller and not applied: this stand-in does not follow which activity is
         * in front; the window stays as show()/hide() left it.
         */
        public Builder setFilter(boolean show, Class<?>... activities) {
            return this;
        }

        /**
         * The window can be dragged, then slides to the nearer side, leaving the given margin (px):
         * the slide type, the one the app gives (3).
         */
        public Builder setMoveType(int moveType, int slideLeftMargin, int slideRightMargin) {
            this.slideLeftMargin = slideLeftMargin;
            this.slideRightMargin = slideRightMargin;
            return this;
        }

        /** Duration (ms) and interpolator of the slide after a drag. */
        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            this.moveDuration = duration;
            this.moveInterpolator = interpolator;
            return this;
        }

        public Builder setViewStateListener(ViewStateListener listener) {
            this.viewStateListener = listener;
            return this;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.permissionListener = listener;
            return this;
        }

        /** Readies the window (unshown), replacing one built before, and reports the permission. */
        public void build() {
            if (view == null) {
                throw new IllegalArgumentException("FloatWindow needs a view");
            }
            // Building again here dismisses and replaces the window built before, unlike the
            // FloatWindow library, which keeps its windows by tag and throws
            // IllegalArgumentException when a window with the same tag already exists.
            destroy();
            sWindow = new Overlay(this);
            if (permissionListener != null) {
                if (canDrawOverlays(context)) {
                    permissionListener.onSuccess();
                } else {
                    permissionListener.onFail();
                }
            }
        }
    }

    /** The built window. */
    public static final class Overlay {
        private final Builder b;
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams params;
        private boolean attached;

        @SuppressWarnings("deprecation")
        Overlay(Builder builder) {
            this.b = builder;
            windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params = new WindowManager.LayoutParams(builder.width, builder.height, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.RGBA_8888);
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = builder.x;
            params.y = builder.y;
            builder.view.setOnTouchListener(new DragListener());
        }

        public void show() {
            if (attached) {
                return;
            }
            if (!canDrawOverlays(b.context)) {
                Log.w(TAG, "no permission to draw over other apps");
                if (b.permissionListener != null) {
                    b.permissionListener.onFail();
                }
                return;
            }
            try {
                windowManager.addView(b.view, params);
            } catch (RuntimeException e) { // BadTokenException, SecurityException, view in a parent
                Log.e(TAG, "cannot add the window", e);
                if (b.permissionListener != null) {
                    b.permissionListener.onFail();
                }
                return;
            }
            attached = true;
            if (b.viewStateListener != null) {
                b.viewStateListener.onShow();
            }
        }

        public void hide() {
            if (!attached) {
                return;
            }
            windowManager.removeView(b.view);
            attached = false;
            if (b.viewStateListener != null) {
                b.viewStateListener.onHide();
            }
        }

        public boolean isShowing() {
            return attached;
        }

        public View getView() {
            return b.view;
        }

        void dismiss() {
            if (attached) {
                windowManager.removeViewImmediate(b.view);
                attached = false;
            }
            b.view.setOnTouchListener(null);
            if (b.viewStateListener != null) {
                b.viewStateListener.onDismiss();
            }
        }

        private void moveTo(int x, int y) {
            params.x = x;
            params.y = y;
            if (attached) {
                windowManager.updateViewLayout(b.view, params);
            }
            if (b.viewStateListener != null) {
                b.viewStateListener.onPositionUpdate(x, y);
            }
        }

        private void slideToSide() {
            int screenWidth = b.context.getResources().getDisplayMetrics().widthPixels;
            int viewWidth = b.view.getWidth() > 0 ? b.view.getWidth() : Math.max(params.width, 0);
            int target = params.x + viewWidth / 2 < screenWidth / 2
                    ? b.slideLeftMargin : screenWidth - viewWidth - b.slideRightMargin;
            ValueAnimator animator = ValueAnimator.ofInt(params.x, target);
            animator.setDuration(b.moveDuration);
            if (b.moveInterpolator != null) {
                animator.setInterpolator(b.moveInterpolator);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    moveTo((Integer) animation.getAnimatedValue(), params.y);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (b.viewStateListener != null) {
                        b.viewStateListener.onMoveAnimStart();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (b.viewStateListener != null) {
                        b.viewStateListener.onMoveAnimEnd();
                    }
                }
            });
            animator.start();
        }

        /** Drags the window; a touch that does not move past the touch slop stays a click. */
        private final class DragListener implements View.OnTouchListener {
            private float downX, downY;
            private int startX, startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        dragging = false;
                        return false;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                        if (!dragging && dx * dx + dy * dy > slop * slop) {
                            dragging = true;
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            v.onTouchEvent(cancel); // no click for a drag
                            cancel.recycle();
                        }
                        if (dragging) {
                            moveTo(startX + (int) dx, startY + (int) dy);
                        }
                        return dragging;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            dragging = false;
                            slideToSide();
                            return true;
                        }
                        return false;
                    default:
                        return dragging;
                }
            }
        }
    }
}
