package helium314.keyboard.settings

/**
 * A setting of the app's other settings screens, which this tree doesn't hold. Only a merged list body in
 * GeneratePromptCallbacks names it; no job reaches that body.
 */
class Setting
