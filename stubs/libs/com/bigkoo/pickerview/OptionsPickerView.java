/*
 * Stand-in written for this app in place of Android-PickerView's OptionsPickerView
 * (com.bigkoo.pickerview), which no registry serves. Only the members the app calls: a dialog with
 * a title, one wheel or two linked wheels (the second shows the sub-list of the first's
 * selection), and submit / cancel texts.
 */
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

public class OptionsPickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int textColorCenter = Color.BLACK;
        private int titleColor = Color.BLACK;
        private String submitText = "确定";
        private String cancelText = "取消";
        private String titleText = "";
        private boolean outSideCancelable = true;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setTextColorCenter(int color) {
            textColorCenter = color;
            return this;
        }

        public Builder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setSubmitText(String text) {
            submitText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            cancelText = text;
            return this;
        }

        public Builder setTitleText(String text) {
            titleText = text;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            outSideCancelable = cancelable;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private final OnOptionsSelectListener listener;
    private final Dialog dialog;
    private final NumberPicker wheel1;
    private final NumberPicker wheel2;
    private List<?> items1;
    private List<? extends List<?>> items2;

    private OptionsPickerView(Builder b) {
        listener = b.listener;
        Context context = b.context;
        float dp = context.getResources().getDisplayMetrics().density;
        int pad = (int) (14 * dp);

        TextView cancel = new TextView(context);
        cancel.setText(b.cancelText);
        cancel.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText(b.titleText);
        title.setTextColor(b.titleColor);
        title.setGravity(Gravity.CENTER);
        TextView submit = new TextView(context);
        submit.setText(b.submitText);
        submit.setPadding(pad, pad, pad, pad);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);

        wheel1 = newWheel(context, b.textColorCenter);
        wheel2 = newWheel(context, b.textColorCenter);
        wheel2.setVisibility(View.GONE);
        fill(wheel1, null, 0);
        LinearLayout wheels = new LinearLayout(context);
        wheels.addView(wheel1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wheels.addView(wheel2, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(b.outSideCancelable);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
        wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (items2 != null) {
                    fill(wheel2, subList(newVal), 0);
                }
            }
        });
    }

    private static NumberPicker newWheel(Context context, int textColor) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(false);
        // In this stub the centre text colour takes effect only from API 29, because NumberPicker
        // has no text-colour setter before that. The library draws with its own wheel and applies
        // the colour on every level.
        if (Build.VERSION.SDK_INT >= 29) {
            wheel.setTextColor(textColor);
        }
        return wheel;
    }

    public void setPicker(List<?> options1Items) {
        setPicker(options1Items, null);
    }

    public void setPicker(List<?> options1Items, List<? extends List<?>> options2Items) {
        items1 = options1Items;
        items2 = options2Items;
        fill(wheel1, items1, 0);
        wheel2.setVisibility(items2 == null ? View.GONE : View.VISIBLE);
        if (items2 != null) {
            fill(wheel2, subList(0), 0);
        }
    }

    public void setSelectOptions(int option1) {
        fill(wheel1, items1, option1);
        if (items2 != null) {
            fill(wheel2, subList(wheel1.getValue()), 0);
        }
    }

    public void setSelectOptions(int option1, int option2) {
        setSelectOptions(option1);
        if (items2 != null) {
            fill(wheel2, subList(wheel1.getValue()), option2);
        }
    }

    public void show() {
        dialog.show();
    }

    private List<?> subList(int index) {
        return items2 != null && index >= 0 && index < items2.size() ? items2.get(index) : null;
    }

    /** Shows the items on the wheel (IPickerViewData text, else toString) and selects one. */
    private static void fill(NumberPicker wheel, List<?> items, int selected) {
        int n = items == null ? 0 : items.size();
        String[] texts = new String[Math.max(n, 1)];
        texts[0] = "";
        for (int i = 0; i < n; i++) {
            Object item = items.get(i);
            texts[i] = item instanceof IPickerViewData
                    ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(Math.max(0, Math.min(selected, texts.length - 1)));
    }

    /** Reports the selected indices and closes; an empty list selects nothing. */
    private void submit(View v) {
        dialog.dismiss();
        if (items1 == null || items1.isEmpty()) {
            return;
        }
        int option1 = Math.min(wheel1.getValue(), items1.size() - 1);
        int option2 = 0;
        if (items2 != null) {
            List<?> sub = subList(option1);
            if (sub == null || sub.isEmpty()) {
                return;
            }
            option2 = Math.min(wheel2.getValue(), sub.size() - 1);
        }
        // The third index is always 0 in this stub, which has no third wheel. The library can show
        // three linked wheels and reports the third one's index.
        listener.onOptionsSelect(option1, option2, 0, v);
    }
}
