/*
 * Drives the start screen in Robolectric and checks the default device name and the choices of the
 * four spinners. It then picks one choice in each spinner, types a name and taps OK. Finally it
 * checks which screen was started and the extras that screen receives.
 */
package jp.co.ralralia.dev.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
	@Test
	public void okStartsTheMapWithTheChosenSettings() {
		FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
		EditText devid = activity.findViewById(R.id.editText1);
		// The default name must be Name followed by one to three digits; on failure the message
		// shows the actual text.
		assertTrue(devid.getText().toString(), devid.getText().toString().matches("Name\\d{1,3}"));

		int[] spinners = { R.id.spinner1, R.id.spinner2, R.id.spinner3, R.id.spinner4 };
		String[][] items = { { "朝霧", "筑波", "赤岩", "三筋", "白馬" }, { "1", "3", "5" }, { "10", "30", "60" }, { "1", "5", "10" } };
		for (int i = 0; i < spinners.length; i++) {
			Spinner spinner = activity.findViewById(spinners[i]);
			assertEquals(items[i].length, spinner.getCount());
			for (int j = 0; j < items[i].length; j++) assertEquals(items[i][j], spinner.getItemAtPosition(j));
			// Picks index 1 in the first spinner (筑波) and index 2 in the others, which is why the
			// extras below are 5, 60 and 10.
			spinner.setSelection(i == 0 ? 1 : 2);
		}
		devid.setText("pilot7");
		activity.findViewById(R.id.button1).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapSampleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("pilot7", next.getStringExtra("devid"));
		assertEquals("筑波", next.getStringExtra("area"));
		assertEquals("5", next.getStringExtra("strong"));
		assertEquals("60", next.getStringExtra("hist"));
		assertEquals("10", next.getStringExtra("range"));
	}
}
