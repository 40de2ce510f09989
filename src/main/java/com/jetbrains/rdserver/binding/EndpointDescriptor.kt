/*
 * Groups an endpoint's key, optional label, lifetime definition and context into one value.
 */
package com.jetbrains.rdserver.binding

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/**
 * As a data class, its equality and hashing compare all four properties, not only the key.
 */
internal data class EndpointDescriptor(
    val key: String,
    val label: String?,
    val lifetime: LifetimeDefinition,
    val context: EndpointContext
)
