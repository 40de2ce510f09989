package com.jetbrains.rdserver.binding

/**
 * What goes with an endpoint the host opened for guests: the call session held on it, if any.
 */
class EndpointContext(val telephonySession: Any? = null)
