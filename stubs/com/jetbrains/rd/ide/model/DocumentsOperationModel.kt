// Stand-in for the host IDE platform: the protocol model of the documents shared with a guest.
package com.jetbrains.rd.ide.model

class DocumentsOperationModel {
  val synchronizationModel: RdAsyncDocumentModel = RdAsyncDocumentModel()
}
