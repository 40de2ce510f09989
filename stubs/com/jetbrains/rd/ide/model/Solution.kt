// Stand-in for the host IDE platform: the protocol model of the solution that a guest works in.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

class Solution(
  val documentsOperationModel: DocumentsOperationModel = DocumentsOperationModel(),
  val parameterInfo: IProperty<RdParameterInfo?> = Property(null)
)
