/*
 * Checks every constant in the project's R class against the resources Robolectric loaded. For
 * each nested type class, such as R.id or R.layout, each static field's number must resolve to a
 * resource of that type and name.
 */
package com.syranix.localtvshareprime;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The compiled resources keep the numbers that the committed R.java gives them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyNumberInRNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // getInt(null) reads the static field; a field that is not an int would make this
                // throw.
                int id = field.getInt(null);
                // Dots become underscores in R field names, so both sides are normalized and "a.b"
                // matches "a_b".
                assertEquals(field.getName().replace('_', '.'), resources.getResourceEntryName(id).replace('_', '.'));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
            }
        }
    }
}
