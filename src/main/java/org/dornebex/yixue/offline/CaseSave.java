/*
 * Wraps the save action of the case edit form as a Runnable. It holds every widget and shared
 * value the form built, and when the button is pressed it passes them all to
 * CaseScreens.submitCase. The form is therefore read at the moment of the press, not when the
 * object is built.
 */
package org.dornebex.yixue.offline;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.LinkedHashSet;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Built once per edit page and given to the save button, so a single instance serves every press
 * until the page is rebuilt.
 */
public final class CaseSave implements Runnable {
    public final CaseScreens screens;
    public final EditText nameField;
    public final JSONObject caseJson;
    public final EditText identityField;
    public final Spinner genderSpinner;
    public final LinkedHashSet<String> tagSet;
    /**
     * A one-element array shared with the form's visibility toggle, so a switch between "private"
     * and "public" made after construction is still seen here.
     */
    public final String[] visibility;
    public final EditText birthInfoField;
    public final EditText descField;
    /**
     * True routes the final write to savePersonalCase instead of saveCase, and the form keeps such
     * a case in the private library.
     */
    public final boolean self;
    public final Supplier<JSONObject> birthSupplier;
    public final Spinner dateSpinner;
    public final BirthControls controls;
    public final CaseScreens.PillarPicker[] pickers;

    public CaseSave(CaseScreens screens, EditText nameField, JSONObject caseJson, EditText identityField, Spinner genderSpinner, LinkedHashSet<String> tagSet, String[] visibility, EditText birthInfoField, EditText descField, boolean self, Supplier<JSONObject> birthSupplier, Spinner dateSpinner, BirthControls controls, CaseScreens.PillarPicker[] pickers) {
        this.screens = screens;
        this.nameField = nameField;
        this.caseJson = caseJson;
        this.identityField = identityField;
        this.genderSpinner = genderSpinner;
        this.tagSet = tagSet;
        this.visibility = visibility;
        this.birthInfoField = birthInfoField;
        this.descField = descField;
        this.self = self;
        this.birthSupplier = birthSupplier;
        this.dateSpinner = dateSpinner;
        this.controls = controls;
        this.pickers = pickers;
    }

    @Override
    public final void run() {
        // Arguments are reordered to match the submitCase signature, where the name field comes
        // before the case JSON.
        screens.submitCase(nameField, caseJson, identityField, genderSpinner, tagSet, visibility, birthInfoField, descField, self, birthSupplier, dateSpinner, controls, pickers);
    }
}
