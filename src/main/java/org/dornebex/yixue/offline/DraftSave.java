/*
 * Wraps draft saving for the case edit form as a Runnable, which edit() installs as
 * activity.onLeave. On run it passes the live form widgets and shared values to
 * CaseScreens.saveDraft, which stores them as a single draft. A successful save in submitCase
 * replaces onLeave with a no-op, so this stops running after the case is written.
 */
package org.dornebex.yixue.offline;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.LinkedHashSet;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class DraftSave implements Runnable {
    public final CaseScreens screens;
    public final JSONObject caseJson;
    public final EditText nameField;
    public final EditText identityField;
    public final Spinner genderSpinner;
    public final LinkedHashSet<String> tagSet;
    /**
     * Shared one-element array, so the draft records the library chosen last, not the one at
     * construction.
     */
    public final String[] visibility;
    public final Supplier<JSONObject> birthSupplier;
    public final CaseScreens.PillarPicker[] pickers;
    public final EditText birthInfoField;
    public final EditText descField;
    /**
     * The contextKey from edit(), for example "new:private" or "self:abc". It is stored as
     * editingId so that reopening the same context restores this draft.
     */
    public final String editKey;

    public DraftSave(CaseScreens screens, JSONObject caseJson, EditText nameField, EditText identityField, Spinner genderSpinner, LinkedHashSet<String> tagSet, String[] visibility, Supplier<JSONObject> birthSupplier, CaseScreens.PillarPicker[] pickers, EditText birthInfoField, EditText descField, String editKey) {
        this.screens = screens;
        this.caseJson = caseJson;
        this.nameField = nameField;
        this.identityField = identityField;
        this.genderSpinner = genderSpinner;
        this.tagSet = tagSet;
        this.visibility = visibility;
        this.birthSupplier = birthSupplier;
        this.pickers = pickers;
        this.birthInfoField = birthInfoField;
        this.descField = descField;
        this.editKey = editKey;
    }

    @Override
    public final void run() {
        // Reads the widgets only when run, so the draft reflects the form as it is when the page
        // is left.
        screens.saveDraft(caseJson, nameField, identityField, genderSpinner, tagSet, visibility, birthSupplier, pickers, birthInfoField, descField, editKey);
    }
}
