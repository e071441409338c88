package helium314.keyboard.compat.androidx.compose.ui.node

/** `ComposeUiNode.Companion` as the compiled code names its class: the [ComposeUiNode] bridge's nested class. */
typealias `ComposeUiNode$Companion` = ComposeUiNode.Companion
