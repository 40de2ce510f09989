// Stand-in for the host IDE platform: the answer to a request that failed.
package com.jetbrains.rd.ide.model

class RdFailureResponse(val message: String, id: Int) : RdResponse(id)
