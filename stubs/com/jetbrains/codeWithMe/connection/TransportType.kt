// Stand-in for the host IDE platform: the kinds of transport a guest's connection comes over.
package com.jetbrains.codeWithMe.connection

enum class TransportType { TurnRelayQuic }
