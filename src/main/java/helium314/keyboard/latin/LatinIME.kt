package helium314.keyboard.latin

import android.app.AlertDialog
import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import helium314.keyboard.R
import helium314.keyboard.compat.androidx.activity.FullyDrawnReporter
import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.keyboard.KeyboardActionListener
import helium314.keyboard.keyboard.MainKeyboardView
import helium314.keyboard.latin.ai.AiCancelRegistry
import helium314.keyboard.latin.ai.AiServiceSync
import helium314.keyboard.latin.ai.AiStreamBridge
import helium314.keyboard.latin.ai.SecureApiKeys
import helium314.keyboard.latin.gesture.NativeSwipe
import helium314.keyboard.latin.utils.ToolbarKey
import java.util.EnumMap

/**
 * The keyboard service, reduced to what the AI code calls and to the shortest input view that
 * reaches its jobs: a toolbar with the keys the tree acts on, a strip of gesture suggestions and a
 * letter pad. While a dialog field is set by [setDialogEditText], typed text goes to that field
 * instead of the editor.
 */
class LatinIME : InputMethodService(), KeyboardActionListener {
    @JvmField val mHandler = Handler(Looper.getMainLooper())
    @JvmField var mActiveDialog: AlertDialog? = null
    private var dialogEditText: EditText? = null
    private val toolbarKeys = EnumMap<ToolbarKey, Button>(ToolbarKey::class.java)
    private lateinit var suggestionStrip: LinearLayout

    override fun onCreate() {
        super.onCreate()
        AiServiceSync.appContext = applicationContext
        active = this
    }

    override fun onDestroy() {
        if (active === this) active = null
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val toolbar = LinearLayout(this)
        for ((key, label) in listOf(ToolbarKey.AI_ASSIST to R.string.toolbar_ai_assist, ToolbarKey.AI_CLIPBOARD to R.string.toolbar_ai_clipboard,
                ToolbarKey.VOICE to R.string.toolbar_voice, ToolbarKey.SETTINGS to R.string.toolbar_settings)) {
            toolbarKeys[key] = Button(this).apply {
                setText(label)
                setOnClickListener { onToolbarKey(key) }
                setOnLongClickListener { onToolbarKeyLongPress(key) }
                toolbar.addView(this)
            }
        }
        root.addView(toolbar)
        suggestionStrip = LinearLayout(this)
        root.addView(suggestionStrip)
        val pad = MainKeyboardView(this, this, POPUP_KEYS, ::onGesture)
        for (row in listOf("qwertyuiop", "asdfghjkl", "zxcvbnm", " \u232b")) {
            val line = LinearLayout(this)
            for (c in row) line.addView(Button(this).apply {
                text = if (c == ' ') "space" else c.toString()
                minWidth = 0
                minimumWidth = 0
                setOnClickListener { if (c == '\u232b') onDelete() else onTextInput(c.toString()) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            pad.addRow(line)
        }
        root.addView(pad)
        return root
    }

    fun onToolbarKey(key: ToolbarKey) {
        when (key) {
            ToolbarKey.AI_ASSIST -> SecureApiKeys.showAiActionsDialog(this)
            // a second press while the clipboard request runs cancels it
            ToolbarKey.AI_CLIPBOARD -> if (toolbarKeys[key]?.isActivated == true) {
                AiCancelRegistry.cancel(key)
                AiStreamBridge.cancel()
                setAiProcessingForKey(false, key)
            } else SecureApiKeys.showAiClipboardDialog(this)
            ToolbarKey.VOICE -> startService(Intent().setClassName(this, "helium314.keyboard.latin.ai.VoiceRecordingService"))
            ToolbarKey.SETTINGS -> startActivity(Intent().setClassName(this, "helium314.keyboard.settings.SettingsActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> {}
        }
    }

    /** Long press opens the key's setup: the clipboard instruction, the AI key's slot, or the voice mode. */
    fun onToolbarKeyLongPress(key: ToolbarKey): Boolean {
        when (key) {
            ToolbarKey.AI_CLIPBOARD -> SecureApiKeys.showAiInstructionDialog(this)
            ToolbarKey.AI_ASSIST -> SecureApiKeys.showAiSlotDialog(this, 0)
            ToolbarKey.VOICE -> SecureApiKeys.showAiVoiceModeDialog(this)
            else -> return false
        }
        return true
    }

    override fun onCodeInput(primaryCode: Int, x: Int, y: Int, isKeyRepeat: Boolean) = onTextInput(String(Character.toChars(primaryCode)))

    override fun onTextInput(text: String) {
        val field = dialogEditText
        if (field == null) { currentInputConnection?.commitText(text, 1); return }
        val start = field.selectionStart.coerceAtLeast(0)
        field.text.replace(start, field.selectionEnd.coerceAtLeast(start), text)
    }

    /** A gesture over the letter pad: the decoded words are offered in the strip, a tap commits one. */
    private fun onGesture(keyboard: Keyboard, input: FullyDrawnReporter) {
        suggestionStrip.removeAllViews()
        val words = NativeSwipe.suggest(this, listOf(resources.configuration.locales[0].language), keyboard, input, false, true)
        for (word in words.orEmpty()) suggestionStrip.addView(Button(this).apply {
            text = word
            setOnClickListener { suggestionStrip.removeAllViews(); onTextInput(word) }
        })
    }

    fun onDelete() {
        val field = dialogEditText
        if (field == null) { currentInputConnection?.deleteSurroundingText(1, 0); return }
        val start = field.selectionStart
        if (start > 0) field.text.delete(start - 1, start)
    }

    fun setDialogEditText(editText: EditText?) {
        dialogEditText = editText
        editText?.setSelection(editText.length())
    }

    fun setDialogCursorPos(pos: Int) {
        dialogEditText?.setSelection(pos.coerceAtMost(dialogEditText!!.length()))
    }

    /** The busy indicator of a toolbar key. */
    fun setAiProcessingForKey(processing: Boolean, key: ToolbarKey) {
        toolbarKeys[key]?.isActivated = processing
    }

    companion object {
        /** The running keyboard; voice input delivers its transcript into its editor. */
        var active: LatinIME? = null

        /** The symbols of the letter keys' dials (long press). */
        private val POPUP_KEYS = mapOf('a' to "@ à á â ä", 'e' to "€ è é ê ë", 'o' to "ö ó ò ô", 'u' to "ü ú ù û",
            's' to "$ ß §", 'g' to "_ & - + ( )", 'h' to "# :-) ;-)", 'q' to "1 ! ?")
    }
}
