// Stand-in for the host IDE platform: the protocol model of the solution that a guest works in.
package com.jetbrains.rd.ide.model

class Solution(
  val documentsOperationModel: DocumentsOperationModel = DocumentsOperationModel()
)
