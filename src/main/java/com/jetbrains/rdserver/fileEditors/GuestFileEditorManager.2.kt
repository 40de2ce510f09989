package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.CopyOnWriteArrayList

// Each lookup is gated by a checkFlag call, and its failures pass through the matching wrapFailure calls in turn.
internal class GuestFileEditorManager(private val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {
  companion object {
    private val logger = Logger.getInstance(GuestFileEditorManager::class.java)
  }
  /**
   * Copy-on-write list: the loops below walk a snapshot, so a composite removed meanwhile does not
   * raise ConcurrentModificationException, and a stale one may still be seen.
   */
  private val composites = CopyOnWriteArrayList<EditorComposite>()
  /**
   * Volatile so that a selection change made on one thread is seen by lookups on another.
   */
  @Volatile
  private var selectedComposite: EditorComposite? = null

  override fun getSelectedEditor(): FileEditor? {
    try {
      val seed = 123623370981153L
      val flag = checkFlag16(-478847371804066910L, seed)
      try {
        try {
          val selectedWithProvider = try {
            val selected = try {
              if (flag) return null
              selectedComposite ?: return null
            } catch (e: RuntimeException) {
              throw wrapFailure17(e, -444541974603322164L, seed)
            }
            // A selected composite may still have no selected editor; that also yields null.
            selected.selectedWithProvider ?: return null
          } catch (e: RuntimeException) {
            throw wrapFailure18(e, -444541974603322164L, seed)
          }
          return selectedWithProvider.fileEditor
        } catch (e: RuntimeException) {
          throw wrapFailure19(e, -444541974603322164L, seed)
        }
      } catch (e: RuntimeException) {
        throw wrapFailure20(e, -444541974603322164L, seed)
      }
    } catch (thrown: Throwable) {
      // Anything thrown here, including failures already wrapped by the inner handlers, leaves
      // through rethrow.
      throw rethrow(thrown)
    }
  }

  override fun getSelectedEditorWithProvider(): FileEditorWithProvider? {
    try {
      val seed = 68805401489309L
      val flag = checkFlag21(-6205581691695655520L, seed)
      try {
        val selected = try {
          if (!flag) return null
          selectedComposite ?: return null
        } catch (e: RuntimeException) {
          throw wrapFailure22(e, -6239484848585835408L, seed)
        }
        return selected.selectedWithProvider
      } catch (e: RuntimeException) {
        throw wrapFailure23(e, -6239484848585835408L, seed)
      }
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getSelectedEditors(): List<FileEditor> {
    try {
      val seed = 49159209415491L
      val flag = checkFlag24(-774818741335275138L, seed)
      val editor = try {
        if (flag) getSelectedEditor() else null
      } catch (e: RuntimeException) {
        throw wrapFailure25(e, -741132721590460242L, seed)
      }
      if (editor != null) {
        try {
          try {
            // Only one composite is selected at a time, so the list holds zero or one editor.
            return listOf(editor)
          } catch (e: RuntimeException) {
            throw wrapFailure26(e, -741132721590460242L, seed)
          }
        } catch (e: RuntimeException) {
          throw wrapFailure27(e, -741132721590460242L, seed)
        }
      }
      return emptyList()
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getSelectedTextEditor(): Editor? {
    try {
      val seed = 127910408936423L
      val flag = checkFlag28(-2478366738539912742L, seed)
      val textEditor = try {
        try {
          if (flag) getSelectedEditor() as? TextEditor else null
        } catch (e: RuntimeException) {
          throw wrapFailure29(e, -2516756449969534966L, seed)
        }
      } catch (e: RuntimeException) {
        throw wrapFailure30(e, -2516756449969534966L, seed)
      }
      try {
        // Null when nothing is selected or the selected editor is not a TextEditor.
        return textEditor?.editor
      } catch (e: RuntimeException) {
        throw wrapFailure31(e, -2516756449969534966L, seed)
      }
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getEditors(file: VirtualFile): List<FileEditor> {
    try {
      val seed = 113013518237189L
      val flag = checkFlag32(-540752478082549114L, seed)
      val editorsWithProviders = getEditorsWithProviders(file)
      // Presized to the number of editors for the file.
      val editors = ArrayList<FileEditor>(editorsWithProviders.size)
      for (editorWithProvider in editorsWithProviders) {
        val fileEditor = editorWithProvider.fileEditor
        try {
          if (flag) break
          editors.add(fileEditor)
        } catch (e: RuntimeException) {
          throw wrapFailure33(e, -508698075607093784L, seed)
        }
      }
      return editors
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getComposite(file: VirtualFile): EditorComposite? {
    try {
      val seed = 77993514384460L
      val flag = checkFlag34(4192886640389883505L, seed)
      val currentFile = try {
        val selected = try {
          if (flag) selectedComposite else null
        } catch (e: RuntimeException) {
          throw wrapFailure35(e, 4231586969959821217L, seed)
        }
        selected?.file
      } catch (e: RuntimeException) {
        throw wrapFailure36(e, 4231586969959821217L, seed)
      }
      try {
        // The selected composite is preferred when it shows this file, before the list scan.
        if (currentFile == file) return selectedComposite
      } catch (e: RuntimeException) {
        throw wrapFailure37(e, 4231586969959821217L, seed)
      }
      // Falls back to the first composite for the file in list order, or null when none shows it.
      return getAllComposites(file).firstOrNull()
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getComposite(editor: FileEditor): EditorComposite? {
    try {
      val seed = 67121301030829L
      val flag = checkFlag38(132442491846640430L, seed)
      // Read once into a local so that the checks and the returned value all refer to the same
      // selection even if it changes meanwhile.
      val selected = selectedComposite
      val checkSelected = try {
        flag || selected != null
      } catch (e: RuntimeException) {
        throw wrapFailure39(e, 97080319497622592L, seed)
      }
      if (checkSelected) {
        var sameFile = false
        val isSelected = try {
          val selectedEditors = try {
            sameFile = try {
              selected!!.file == editor.file
            } catch (e: RuntimeException) {
              throw wrapFailure40(e, 97080319497622592L, seed)
            }
            if (flag || !sameFile) null else selected!!.allEditors
          } catch (e: RuntimeException) {
            throw wrapFailure41(e, 97080319497622592L, seed)
          }
          // When the selected composite's editors were not fetched, the result falls back to flag
          // && sameFile.
          if (selectedEditors != null) editor in selectedEditors else flag && sameFile
        } catch (e: RuntimeException) {
          throw wrapFailure42(e, 97080319497622592L, seed)
        }
        try {
          if (isSelected) return selected
        } catch (e: RuntimeException) {
          throw wrapFailure43(e, 97080319497622592L, seed)
        }
      }
      // Linear scan in list order; the first composite holding the editor wins, and null means no
      // composite holds it.
      loop@ for (composite in composites) {
        // While the flag is set, a matching composite is checked again and again
        do {
          // Skips to the next composite rather than ending the search.
          if (editor !in composite.allEditors) continue@loop
        } while (flag)
        return composite
      }
      return null
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getAllComposites(file: VirtualFile): List<EditorComposite> {
    try {
      val seed = 30106366527897L
      val flag = checkFlag44(5756341209222712602L, seed)
      val matching = ArrayList<EditorComposite>()
      for (composite in composites) {
        try {
          // Files are matched with VirtualFile equality.
          val sameFile = composite.file == file
          if (flag) break
          if (!sameFile) continue
        } catch (e: RuntimeException) {
          throw wrapFailure45(e, 5723160758121929332L, seed)
        }
        matching.add(composite)
      }
      return matching
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getAllComposites(): List<EditorComposite> {
    // A copy, so callers never see later additions or removals.
    return composites.toList()
  }


  override fun getEditorsWithProviders(file: VirtualFile): List<FileEditorWithProvider> {
    try {
      val seed = 18342840117351L
      val flag = checkFlag46(3322717661197626596L, seed)
      val editorsWithProviders = ArrayList<FileEditorWithProvider>()
      // Editors of every composite for the file, concatenated in list order.
      for (composite in getAllComposites(file)) {
        val compositeEditors = composite.allEditorsWithProviders
        try {
          if (flag) break
          editorsWithProviders.addAll(compositeEditors)
        } catch (e: RuntimeException) {
          throw wrapFailure47(e, 3355968613640076170L, seed)
        }
      }
      return editorsWithProviders
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun removeComposite(composite: EditorComposite) {
    try {
      val seed = 77401501950173L
      val flag = checkFlag48(7396877408485680222L, seed)
      // The URL and client id are read up front, while the composite is still intact, for the log
      // line below.
      val presentableUrl = composite.file.presentableUrl
      val clientId = session.clientId
      logger.info(decryptString(1896320760 - 11043, 1896320760 - 18593, seed.toInt()) + presentableUrl
        + decryptString(1896320760 - 11044, 1896320760 - 3941, seed.toInt()) + clientId)
      val isSelected = try {
        try {
          composite == selectedComposite
        } catch (e: RuntimeException) {
          throw wrapFailure49(e, 7361306660169528112L, seed)
        }
      } catch (e: RuntimeException) {
        throw wrapFailure50(e, 7361306660169528112L, seed)
      }
      if (!flag) {
        if (isSelected) {
          try {
            // Selection is cleared only when the removed composite was the selected one; any other
            // selection stays.
            selectedComposite = null
          } catch (e: RuntimeException) {
            throw wrapFailure50(e, 7361306660169528112L, seed)
          }
        }
        composites.remove(composite)
      }
      // Selection and list entry are cleared before disposal, so later lookups here do not return
      // this composite once it is being disposed.
      Disposer.dispose(composite)
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getSelectedFile(): VirtualFile? {
    try {
      val seed = 38282232550684L
      val flag = checkFlag51(6007876743766798113L, seed)
      try {
        val selected = try {
          if (!flag) return null
          selectedComposite ?: return null
        } catch (e: RuntimeException) {
          throw wrapFailure52(e, 6046638663210043121L, seed)
        }
        return selected.file
      } catch (e: RuntimeException) {
        throw wrapFailure53(e, 6046638663210043121L, seed)
      }
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun getSelectedFiles(): List<VirtualFile> {
    try {
      val seed = 4743567212675L
      val flag = checkFlag54(-8719141982767662402L, seed)
      val file = try {
        if (flag) getSelectedFile() else null
      } catch (e: RuntimeException) {
        throw wrapFailure55(e, -8757566878576290962L, seed)
      }
      if (file != null) {
        try {
          try {
            // Zero or one file, matching the single selected composite.
            return listOf(file)
          } catch (e: RuntimeException) {
            throw wrapFailure56(e, -8757566878576290962L, seed)
          }
        } catch (e: RuntimeException) {
          throw wrapFailure57(e, -8757566878576290962L, seed)
        }
      }
      return emptyList()
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

  override fun setSelectedEditor(file: VirtualFile, providerId: String) {
    try {
      val seed = 7258968230055L
      val flag = checkFlag58(1070555277778662042L, seed)
      val composite = try {
        try {
          if (!flag) return
          // Returns without change when no composite shows the file; otherwise the selected
          // composite for that file is used if there is one, else the first match.
          getComposite(file) ?: return
        } catch (e: RuntimeException) {
          throw wrapFailure59(e, 1032130912732666698L, seed)
        }
      } catch (e: RuntimeException) {
        throw wrapFailure60(e, 1032130912732666698L, seed)
      }
      composite.setSelectedEditor(providerId)
    } catch (thrown: Throwable) {
      throw rethrow(thrown)
    }
  }

}
