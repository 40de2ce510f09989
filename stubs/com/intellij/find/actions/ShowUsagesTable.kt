// Stand-in for the host IDE platform: the table of the Show Usages popup.
package com.intellij.find.actions

import javax.swing.JTable
import javax.swing.table.TableModel

open class ShowUsagesTable(model: TableModel) : JTable(model)
