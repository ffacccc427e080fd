/*
 * JSON and error helpers: toJson serializes any value through JsonGenerator, toMap reuses it to
 * flatten an object into a string map, and catching turns a thrown Throwable into null.
 */
package vn.evnovel.authentication.ext

import com.google.gson.reflect.TypeToken
import vn.evnovel.authentication.utility.JsonGenerator

fun Any?.toJson(): String {
    // A null receiver is replaced by the string "{}" before conversion.
    return JsonGenerator.convertJson(this ?: "{}")
}

inline fun <T, R> T.catching(showLog: Boolean = true, block: (T) -> R): R? {
    return try {
        block.invoke(this)
    } catch (t: Throwable) {
        // Any Throwable is caught; the stack trace prints only when showLog is true.
        if (showLog) t.printStackTrace()
        null
    }
}

suspend fun Any.toMap(): Map<String, String> {
    return (JsonGenerator
        .parse<Map<String, String>>(toJson(), object : TypeToken<Map<String, String>>() {}.type)
        ?: mapOf())
}
