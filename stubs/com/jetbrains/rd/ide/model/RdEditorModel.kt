// Stand-in for the host IDE platform: the protocol model of a guest's editor: its document, and the extensions
// the guest's client adds to its markup model; of a guest's diff editor: its tab name; and a guest's request to
// follow another user.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableList

class RdEditorModel(val documentId: RdDocumentId) {
  val markupExtensions = ViewableList<MarkupModelExtension>()
}

class RdDiffEditorModel(val tabName: String)

class RdFollowMe(val clientId: String, val fullSync: Boolean)
