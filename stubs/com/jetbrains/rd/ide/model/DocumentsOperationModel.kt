// Stand-in for the host IDE platform: the protocol model of the documents shared with a guest, by id.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ViewableMap

class DocumentsOperationModel {
  val documents: IMutableViewableMap<RdDocumentId, RdDocumentModel> = ViewableMap()
  val synchronizationModel: RdAsyncDocumentModel = RdAsyncDocumentModel()
}
