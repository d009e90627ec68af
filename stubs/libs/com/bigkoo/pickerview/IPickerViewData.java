/*
 * Stand-in written for this app in place of Android-PickerView's IPickerViewData
 * (com.bigkoo.pickerview), which no registry serves: items implementing it show this text.
 */
package com.bigkoo.pickerview;

public interface IPickerViewData {
    String getPickerViewText();
}
