package com.brareno;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as Android runs them: created (onCreate) before onPrepareDialog, prepared at
 * each show. Robolectric prepares a dialog once, before it is created, so an AlertDialog's
 * message view is not there yet for a screen's onPrepareDialog. Applied to every test in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Real.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Real.class, activity).removeDialog(id);
	}
}
