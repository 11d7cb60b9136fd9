/*
 * Checks toJavaClass on KClass. Kotlin's primitive types map to the boxed java.lang wrappers
 * rather than to the primitive classes that ::class.java gives, and every other class maps to its
 * own Java class.
 */
package app.reflect

import org.junit.Assert.assertSame
import org.junit.Test

class ClassMappingTest {

    @Test
    fun primitiveClassesMapToTheirWrappers() {
        assertSame(java.lang.Boolean::class.java, Boolean::class.toJavaClass())
        assertSame(java.lang.Character::class.java, Char::class.toJavaClass())
        assertSame(java.lang.Byte::class.java, Byte::class.toJavaClass())
        assertSame(java.lang.Short::class.java, Short::class.toJavaClass())
        assertSame(java.lang.Integer::class.java, Int::class.toJavaClass())
        assertSame(java.lang.Float::class.java, Float::class.toJavaClass())
        assertSame(java.lang.Long::class.java, Long::class.toJavaClass())
        assertSame(java.lang.Double::class.java, Double::class.toJavaClass())
    }

    @Test
    fun otherClassesStayAsTheyAre() {
        assertSame(String::class.java, String::class.toJavaClass())
        // A wrapper class passed in directly stays the same wrapper.
        assertSame(java.lang.Integer::class.java, java.lang.Integer::class.toJavaClass())
    }
}
