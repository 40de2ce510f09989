// Stand-in for the host IDE platform: the answer to a request that changed an editor: the patch of the change.
package com.jetbrains.rd.ide.model

class RdPatchResponse(val patch: RdPatch, id: Int) : RdResponse(id)
