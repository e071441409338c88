package helium314.keyboard.settings

import android.content.Intent

/** Opens a layout file to load. */
val layoutIntent: Intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
