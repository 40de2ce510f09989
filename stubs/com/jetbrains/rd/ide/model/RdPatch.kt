// Stand-in for the host IDE platform: the changes an action made to a guest's editor, sent back to the guest.
package com.jetbrains.rd.ide.model

class RdPatch(val changes: List<RdPatchChange>, val caretOffset: Int)

class RdPatchChange(val offset: Int, val oldText: String, val newText: String)
