package helium314.keyboard.settings.screens.gesturedata

import android.content.Intent

/** Opens a gesture data file to load. */
val getDataIntent: Intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
