// Stand-in of the IDE host: what updates a popup as the caret moves; the stand-in's popups don't follow the caret.
package com.intellij.ui.popup

class PopupUpdateProcessor
