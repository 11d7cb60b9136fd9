/*
 * Converts a KClass to its Java Class, giving boxed wrapper classes instead of primitives, so
 * Int::class yields java.lang.Integer rather than int, and void maps to Void.
 */
package app.reflect

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public fun <T : Any> KClass<T>.toJavaClass(): Class<T> {
    // The cast requires a KClass that implements ClassBasedDeclarationContainer; any other
    // implementation throws ClassCastException.
    val jClass = (this as ClassBasedDeclarationContainer).jClass
    return when {

        // primitive classes are mapped to their wrapper classes
        jClass.isPrimitive -> when (jClass.name) {

            "boolean" -> Boolean::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "void" -> Void::class.java

            else -> jClass
        }
        else -> jClass

    } as Class<T>
}
