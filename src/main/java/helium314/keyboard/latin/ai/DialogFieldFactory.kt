package helium314.keyboard.latin.ai

import android.content.Context

class DialogFieldFactory(
    val classId: Int,
    val editText: ImeEditText
) : Function1<Context, Any?> {

    // every variant returns the same edit text as the view for the given context
    override fun invoke(context: Context): Any? {
        // Every call returns this one instance, so the view is never recreated per context.
        return editText
    }
}
