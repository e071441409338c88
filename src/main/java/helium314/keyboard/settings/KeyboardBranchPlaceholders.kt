package helium314.keyboard.settings

/**
 * PLACEHOLDER for the merge: a setting of the settings screens (the settings branch). Only a merged
 * list body in AiDialogComponentsLambda112 names it; no keyboard job reaches that body.
 */
class Setting
