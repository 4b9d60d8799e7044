package com.fenbemex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates every layout in R.layout, so a layout that names a missing attribute, resource or
 * framework view class, or whose widget fails to construct, fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DefaultTheme);
		LayoutInflater inflater = LayoutInflater.from(context);
		List<String> failed = new ArrayList<>();
		for (Field field : R.layout.class.getFields()) {
			try {
				View view = inflater.inflate(field.getInt(null), null, false);
				assertNotNull(field.getName(), view);
			} catch (RuntimeException e) {
				failed.add(field.getName() + ": " + rootCause(e));
			}
		}
		assertEquals(String.join("\n", failed), 0, failed.size());
	}

	private static Throwable rootCause(Throwable e) {
		return e.getCause() == null ? e : rootCause(e.getCause());
	}
}
