package com.obnomex.audio.gui;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base of the audio dialogs (speed, mobile data, queue ended). The dialogs bring their own layout
 * with their own header, so the window title is switched off. getTheme() stays 0 unless a
 * subclass sets one, so a BottomSheetDialog built with it uses the theme's bottom sheet style.
 */
public class P4PAudioBaseDialogFragment extends AppCompatDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }
}
