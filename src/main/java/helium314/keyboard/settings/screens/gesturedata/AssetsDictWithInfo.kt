/*
 * Wraps a dictionary file bundled in the app's assets as a DictWithInfo. On construction it checks
 * the name, derives a locale from it and hashes the asset, and it extracts the file only when the
 * dictionary itself is requested.
 */
package helium314.keyboard.settings.screens.gesturedata

import android.content.Context

import com.android.inputmethod.latin.BinaryDictionary

import helium314.keyboard.latin.common.LocaleUtils
import helium314.keyboard.latin.utils.checksum
import helium314.keyboard.latin.utils.extractAssetsDictionary

import java.io.File
import java.util.Locale

class AssetsDictWithInfo(context: Context, val name: String) : DictWithInfo {
    override val locale: Locale
    override val internal: Boolean
        get() = true
    val hash: String

    init {
        // A name with an underscore must also contain a dot. A name with no underscore passes this
        // check.
        if (name.contains('_') && !name.contains('.')) {
            throw IllegalStateException("invalid asset dictionary name $name")
        }
        // The locale text is the part after the first underscore, up to the next dot. For example,
        // "main_en_US.dict" gives "en_US". With no underscore, the whole name up to its first dot
        // is used.
        locale = LocaleUtils.constructLocale(name.substringAfter("_").substringBefore("."))
        context.assets.open("dicts" + File.separator + name).use {
            // A null checksum becomes an empty hash.
            hash = it.checksum() ?: ""
        }
    }

    override fun getDictionary(context: Context): BinaryDictionary {
        // The non-null assertion throws if extraction returns null.
        val file = extractAssetsDictionary(name, locale, context)!!
        return BinaryDictionary(file.absolutePath, file.length(), false, locale, "main", false)
    }
}
