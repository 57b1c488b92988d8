/*
 * Checks that the resource ids declared in AppResources match the ids in the built R class and
 * name the same resource entries at runtime. For each nested class of AppResources that has a
 * nested R class with the same simple name, each static field with a like-named R field is
 * compared, and exactly 19 fields must have been compared.
 */
package org.telronia.kiosk

import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun everyIdOfAResourceTheAppHasEqualsTheBuiltOne() {
        val resources = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for (group in AppResources::class.java.declaredClasses) {
            val built = R::class.java.declaredClasses.find { it.simpleName == group.simpleName } ?: continue
            for (field in group.declaredFields.filter { Modifier.isStatic(it.modifiers) }) {
                val id = built.declaredFields.find { it.name == field.name } ?: continue
                assertEquals(field.name, id.getInt(null), field.getInt(null))
                // Dots and underscores are folded together before comparing, because a resource
                // name with dots becomes an R field name with underscores, while
                // getResourceEntryName returns the name with its dots.
                assertEquals(field.name.replace('_', '.'), resources.getResourceEntryName(field.getInt(null)).replace('_', '.'))
                checked++
            }
        }
        // The fixed count catches fields quietly skipped by the two continue branches, such as a
        // class or field renamed on only one side.
        assertEquals(19, checked)
    }
}
