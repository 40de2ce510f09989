// Stand-in for the host IDE platform: an empty control that takes up the room left.
package com.jetbrains.ide.model.uiautomation

class BeSpacer : BeControl()
