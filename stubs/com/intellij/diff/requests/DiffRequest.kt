// Stand-in for the host IDE platform: what a diff viewer shows.
package com.intellij.diff.requests

abstract class DiffRequest
