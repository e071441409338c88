package helium314.keyboard.settings

/**
 * A setting of the app's other settings screens, which this tree doesn't hold. Only a merged list body in
 * AiDialogComponentsLambda112 names it; no job reaches that body.
 */
class Setting
