// Stand-in for the host IDE platform: a guest's request to run an action in one of its editors.
package com.jetbrains.rd.ide.model

class RdCallEditorActionRequest(val actionId: String, val editorId: Int, id: Int) : RdRequest(id)
