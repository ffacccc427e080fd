/*
 * Keeps one shared Gson instance, which the WeChat API client also uses, along with small helpers
 * to test, write and read JSON. Both parse functions return null for null text. The reified form
 * takes its type from the call site, so it must be inline, and it is internal.
 */
package vn.evnovel.authentication.utility

import com.google.gson.Gson
import java.lang.reflect.Type

object JsonGenerator {
    val mGSon: Gson = Gson()

    /**
     * True for text that opens and closes as a JSON object or array.
     */
    fun mayBeJSON(json: String): Boolean {
        // Trimmed first, so "  {}  " passes, while "{" alone fails because it does not also end
        // with "}".
        val text = json.trim()
        return (text.startsWith("{") && text.endsWith("}")) ||
            (text.startsWith("[") && text.endsWith("]"))
    }

    /**
     * A string is taken as JSON already; anything else is converted by Gson.
     */
    fun convertJson(value: Any): String = value as? String ?: mGSon.toJson(value)

    /**
     * Null for null text, text that is not JSON, or JSON that does not fit the type.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> parse(json: String?, type: Type): T? = json?.let { parseString(it, type) as T? }

    internal suspend inline fun <reified T> parse(json: String?): T? = json?.let { parseReified<T>(it) }
}
