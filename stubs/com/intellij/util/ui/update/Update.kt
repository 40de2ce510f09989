// Stand-in for the host IDE platform: a unit of work for a MergingUpdateQueue, merged with others of equal identity.
package com.intellij.util.ui.update

abstract class Update(val identity: Any) : Runnable
