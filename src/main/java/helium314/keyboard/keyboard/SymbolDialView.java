/*
 * Draws the chips at the layout's positions and turns a single pointer's drag into a highlighted
 * slot, committing that slot's symbol when the pointer is released. onDownEvent must come first,
 * because it records the origin and pointer id that onMoveEvent and onUpEvent rely on. Events from
 * any other pointer are ignored. The selection field is shared between the move handler, which
 * sets it, and onDraw and onUpEvent, which read it.
 */
package helium314.keyboard.keyboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import helium314.keyboard.keyboard.internal.PopupKeySpec;
import helium314.keyboard.latin.common.ColorType;
import helium314.keyboard.latin.common.Colors;
import helium314.keyboard.latin.settings.Settings;

/**
 * The radial popup: a fixed ring of chips around the pressed key, where dragging the finger to a
 * direction highlights that chip and releasing commits its symbol.
 */
public final class SymbolDialView extends View implements PopupKeysPanel {
    public final MainKeyboardView keyboard;
    public final PopupKeySpec[] symbols;
    public final SymbolDialLayout layout;
    public final KeyboardActionListener listener;
    public final Paint paint;
    public final float chipRadius;
    // Below this travel from the origin nothing is selected.
    public final float deadZone;

    public int selection = -1;
    public int originX, originY, pointerId;

    public SymbolDialView(final MainKeyboardView keyboard, final PopupKeySpec[] symbols,
            final SymbolDialLayout layout, final Paint paint, final float chipRadius,
            final KeyboardActionListener listener) {
        super(keyboard.getContext());
        this.keyboard = keyboard;
        this.symbols = symbols;
        this.layout = layout;
        this.listener = listener;
        this.paint = paint;
        this.chipRadius = chipRadius;
        // The dead zone reuses the pointer tracker's travel threshold, read once here.
        deadZone = PointerTracker.sPointerStep;
        // Centre alignment makes the x passed to drawText the chip centre.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final Colors colors = Settings.getInstance().getCurrent().mColors;
        // Ascent is negative and descent positive, so this moves the baseline until the glyphs are
        // vertically centred on the chip; ascent -30 and descent 10 give an offset of 10 px below
        // the centre.
        final float textOffset = -(paint.descent() + paint.ascent()) / 2f;
        for (int i = 0; i < symbols.length; i++) {
            final boolean active = i == selection;
            paint.setColor(colors.get(active ? ColorType.ACTION_KEY_BACKGROUND
                    : ColorType.POPUP_KEYS_BACKGROUND));
            canvas.drawCircle(layout.x[i], layout.y[i], chipRadius, paint);
            // The paint is shared, so its colour is set again before the label is drawn over the
            // circle.
            paint.setColor(colors.get(active ? ColorType.ACTION_KEY_ICON : ColorType.POPUP_KEY_TEXT));
            canvas.drawText(symbols[i].mLabel, layout.x[i], layout.y[i] + textOffset, paint);
        }
    }

    // The view fills its parent, so pointer coordinates are used as they are.
    @Override
    public int translateX(final int x) { return x; }

    @Override
    public int translateY(final int y) { return y; }

    @Override
    public void showInParent(final ViewGroup parentView) {
        // Filling the parent is what lets translateX and translateY return coordinates unchanged.
        parentView.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void removeFromParent() {
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public boolean isShowingInParent() {
        return getParent() != null;
    }

    @Override
    public View getContainerView() {
        return this;
    }

    @Override
    public void onDownEvent(final int x, final int y, final int pointerId) {
        // Drag direction is measured from this down point, not from the chip centres.
        originX = x;
        originY = y;
        this.pointerId = pointerId;
    }

    @Override
    public void onMoveEvent(final int x, final int y, final int pointerId) {
        if (pointerId != this.pointerId) {
            return;
        }
        final float dx = x - originX;
        final float dy = y - originY;
        final double step = layout.step;
        final int slots = layout.x.length;
        // -1 means nothing is selected, and it stays that way while the finger is inside the dead
        // zone.
        int selection = -1;
        if (Math.hypot(dx, dy) > deadZone) {
            // Angle from the first chip, measured in the direction the chips are laid out.
            final double relative = (Math.signum(step)
                    * (Math.toDegrees(Math.atan2(dy, dx)) - layout.start) + 360.0) % 360.0;
            // Example: start 90, step -45, dragging straight right gives atan2 0, so -1 * (0 - 90)
            // = 90, then 450 % 360 = 90, which selects slot 2; adding 360 before % keeps negative
            // differences from going below zero.
            final double magnitude = Math.abs(step);
            if (layout.fullCircle) {
                // With 8 slots of 45 degrees, a relative angle of 350 rounds to 8, and % wraps it
                // back to slot 0.
                selection = (int) Math.round(relative / magnitude) % slots;
            } else {
                // Beyond each end of a partial arc, a zone of half a step (capped at 90 degrees)
                // still selects the outer chip.
                final double halfStep = Math.min(magnitude / 2, 90.0);
                final double arcEnd = (slots - 1) * magnitude;
                if (relative <= arcEnd) {
                    // With step 30 and 4 slots (arcEnd 90), a relative angle of 50 rounds to slot
                    // 2.
                    selection = (int) Math.round(relative / magnitude);
                } else {
                    // distanceToEnd is the gap forward past 360 to slot 0, and distanceToStart is
                    // the gap back to the last slot; with arcEnd 90 and halfStep 15, a relative
                    // angle of 100 selects the last slot, while 200 selects nothing.
                    final double distanceToEnd = 360 - relative;
                    final double distanceToStart = relative - arcEnd;
                    if (Math.min(distanceToEnd, distanceToStart) <= halfStep) {
                        // Outside the arc but close to it: nearest outer chip wins.
                        selection = distanceToEnd < distanceToStart ? 0 : slots - 1;
                    }
                }
            }
        }
        // The view is redrawn only when the highlighted slot actually changes.
        if (this.selection != selection) {
            this.selection = selection;
            invalidate();
        }
    }

    @Override
    public void onUpEvent(final int x, final int y, final int pointerId, final long downTime) {
        if (pointerId != this.pointerId) {
            return;
        }
        // The release point is evaluated again, so it decides the result even if no move event
        // came before it.
        onMoveEvent(x, y, pointerId);
        if (selection >= 0) {
            final PopupKeySpec key = symbols[selection];
            // Text-output specs send their output text; code -10008 sends nothing, and every other
            // code is sent with -1 coordinates.
            if (key.mCode == PopupKeySpec.CODE_OUTPUT_TEXT) {
                listener.onTextInput(key.mOutputText);
            } else if (key.mCode != -10008) {
                listener.onCodeInput(key.mCode, -1, -1, false);
            }
        }
    }

    @Override
    public void dismissPopupKeysPanel() {
        // Only a panel that is still attached notifies the keyboard, so calling this again after
        // removal does nothing.
        if (isShowingInParent()) {
            keyboard.onDismissPopupKeysPanel();
        }
    }
}
