/*
 * Checks that NonSpaceInputFilter removes spaces and tabs, both from text set in one go and from
 * text appended afterwards.
 */
package com.brareno.ui.internal;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NonSpaceInputFilterTest {
	@Test
	public void aFieldWithTheFilterTakesNoWhitespace() {
		EditText edit = new EditText(RuntimeEnvironment.getApplication());
		edit.setFilters(new InputFilter[] {new NonSpaceInputFilter()});
		edit.setText(" my name\t@mail.com ");
		edit.append("x y");
		assertEquals("myname@mail.comxy", edit.getText().toString());
	}
}
