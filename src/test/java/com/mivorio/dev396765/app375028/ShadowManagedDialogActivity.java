package com.mivorio.dev396765.app375028;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The activity's managed dialogs as Android shows them: each showDialog prepares the dialog (onPrepareDialog),
 * also one created by an earlier show, which Robolectric only shows again.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    /**
     * Android calls onPrepareDialog on every showDialog, but Robolectric only does so when it
     * creates the dialog. So only a dialog left by an earlier show is prepared here, never one
     * prepared twice.
     */
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // Done by reflection because onPrepareDialog is protected on Activity.
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
