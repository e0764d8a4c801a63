/*
 * Turns FeedbackMessage items into chat rows for a ListView: each row shows a formatted date and
 * time above a tinted bubble holding the text. Non-reply messages get a blue bubble aligned to the
 * end with white text; replies get a light gray bubble wrapped in MirrorDrawable, aligned to the
 * start, with black text. The bubble is one nine-patch decoded once in the constructor and copied
 * per row. View types keep the two directions apart, so recycled rows only need new text and time.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

final class MessageAdapter extends ArrayAdapter<FeedbackMessage> {
    private enum MessageDirection {
        REQUEST, // from user to server ("question")
        REPLY    // from server to user ("answer")
        ;

        static MessageDirection fromMessage(FeedbackMessage message) {
            return message.isReply ? REPLY : REQUEST;
        }
    }

    /**
     * The template is decoded once; makeBubble copies it through its constant state for every new
     * row.
     */
    private final Drawable bubbleDrawable;

    public MessageAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap is treated as XXHIGH (480 dpi) and scaled to the screen density; on a 240 dpi
        // screen it is decoded at half size.
        options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;

        // decodeStream fills this rect with the nine-patch padding, which the drawable then uses
        // to inset the message text.
        Rect padding = new Rect();
        byte[] bytes = ImageResource.getImageBytes();
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), padding, options);

        bubbleDrawable = new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), padding,
                "message_bubble.png");
    }

    /**
     * Scales the HSV value by 0.75 while keeping hue and saturation. For example, the reply gray
     * 0xe5 (value about 0.898) becomes about 0.674, near 0xac.
     */
    private static int darken(int bgColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(bgColor, hsv);
        hsv[2] *= 0.75f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Weights the channels 299/587/114 per thousand and picks white below 0.5. Request blue
     * 0x2b77fa gives about 0.436, so white; reply gray 0xe5e5ea gives about 0.90, so black.
     */
    private static int contrastingTextColor(int bgColor) {
        float r = (0xff & (bgColor >> 16)) / 255.0f;
        float g = (0xff & (bgColor >>  8)) / 255.0f;
        float b = (0xff & (bgColor      )) / 255.0f;
        float luminance = (299 * r + 587 * g + 114 * b) / 1000;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    private static int bubbleColor(MessageDirection direction) {
        switch (direction) {
        case REPLY: return Color.rgb(0xe5, 0xe5, 0xea);
        default:    return Color.rgb(0x2b, 0x77, 0xfa);
        }
    }

    private Drawable makeBubble(MessageDirection direction) {
        // Each call starts from a new drawable made from the template's constant state, so rows do
        // not share one drawable instance.
        Drawable bubble = bubbleDrawable.getConstantState().newDrawable();
        if (direction == MessageDirection.REPLY) {
            bubble = new MirrorDrawable(bubble);
        }

        int normalColor = bubbleColor(direction);
        int pressedColor = darken(normalColor);

        // The state list checks pressed first, and the wildcard then matches everything else:
        // pressed rows use the darkened color, all others the normal one.
        final int[][] states = { new int[] { android.R.attr.state_pressed }, StateSet.WILD_CARD };
        final int[] colors = { pressedColor, normalColor };
        final ColorStateList tintList = new ColorStateList(states, colors);

        final Drawable tintBubble = bubble.getConstantState().newDrawable();
        return new TintedDrawable(tintBubble, tintList, PorterDuff.Mode.SRC_ATOP);
    }

    @Override public boolean hasStableIds() { return true; }

    /**
     * Item ids are the message timestamps in milliseconds; with stable ids on, the list uses them
     * to track rows across refreshes.
     */
    @Override
    public long getItemId(int position) {
        FeedbackMessage item = getItem(position);
        return item.timestamp.getTime();
    }

    @Override public int getViewTypeCount() { return 2; }

    private MessageDirection typeAt(int position) {
        FeedbackMessage item = getItem(position);
        return MessageDirection.fromMessage(item);
    }

    /**
     * Requests are type 1 and replies type 0, within the two declared types. The list hands
     * getView only a recycled row of the same type, so a reused row already has the right bubble
     * and alignment.
     */
    @Override
    public int getItemViewType(int position) {
        switch (typeAt(position)) {
        case REQUEST:
            return 1;
        case REPLY:
        default:
            return 0;
        }
    }

    /**
     * Reuses oldView only if both tagged text views are found in it; otherwise it builds a new
     * row. Bubble color, side and text color are fixed at build time from this message's
     * direction.
     */
    private View bindView(FeedbackMessage message, View oldView) {
        TextView time = null;
        TextView text = null;

        View view = null;
        if (oldView != null) {
            text = (TextView)oldView.findViewWithTag("ap:text");
            time = (TextView)oldView.findViewWithTag("ap:time");
            if (text != null && time != null) {
                view = oldView;
            }
        }

        if (time == null || text == null) {
            final Context context = getContext();
            view = new LinearLayout(context);
            ((LinearLayout)view).setBaselineAligned(false);
            ((LinearLayout)view).setOrientation(LinearLayout.VERTICAL);

            // Rows get 2 dp of bottom padding; side padding matches list items on API 14 and up
            // and is 6 dp before that.
            int paddingBottom = SdkState.toPixels(context, 2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Match list item padding from the theme.
                int paddingLeft = (int)ThemeUtils.resolveDimension(context, android.R.attr.listPreferredItemPaddingLeft, 0.0f);
                int paddingRight = (int)ThemeUtils.resolveDimension(context, android.R.attr.listPreferredItemPaddingRight, 0.0f);
                view.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
            } else {
                int paddingX = SdkState.toPixels(context, 6);
                view.setPadding(paddingX, 0, paddingX, paddingBottom);
            }

            time = new TextView(context);
            time.setTag("ap:time");
            time.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            time.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL));
            ThemeUtils.setTextAppearanceFromAttr(time, android.R.attr.textAppearanceSmall);
            ((LinearLayout)view).addView(time);

            FrameLayout box = new FrameLayout(context);
            LinearLayout.LayoutParams matchWrap = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            box.setLayoutParams(matchWrap);

            FrameLayout.LayoutParams wrapWrap = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            FrameLayout content = new FrameLayout(context);
            MessageDirection direction = MessageDirection.fromMessage(message);
            ThemeUtils.setBackground(content, makeBubble(direction));

            switch (direction) {
            case REQUEST:
                // A 30 dp inset on the far side keeps each bubble from spanning the full width:
                // requests hug the end, replies the start.
                box.setPadding(SdkState.toPixels(context, 30), 0, 0, 0);
                wrapWrap.gravity = Gravity.BOTTOM|Gravity.END;
                break;
            case REPLY:
                box.setPadding(0, 0, SdkState.toPixels(context, 30), 0);
                wrapWrap.gravity = Gravity.BOTTOM|Gravity.START;
                break;
            }

            content.setLayoutParams(wrapWrap);

            text = new TextView(context);
            text.setTag("ap:text");
            text.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            ThemeUtils.setTextAppearanceFromAttr(text, android.R.attr.textAppearance);

            // Text color is derived from the unpressed bubble color, so it does not change when a
            // pressed row darkens.
            text.setTextColor(contrastingTextColor(bubbleColor(direction)));

            content.addView(text);
            box.addView(content);
            ((LinearLayout)view).addView(box);
        }
        // Set on every bind, new or reused, so recycled rows never show the previous message's
        // date or text.
        time.setText(DateUtils.formatDateTime(getContext(), message.timestamp.getTime(),
                DateUtils.FORMAT_SHOW_TIME |
                DateUtils.FORMAT_SHOW_WEEKDAY |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_ABBREV_WEEKDAY |
                DateUtils.FORMAT_ABBREV_MONTH));
        text.setText(message.text);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(getItem(position), convertView);
    }
}
