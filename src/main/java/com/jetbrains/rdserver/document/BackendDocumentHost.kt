/*
 * Keeps backend documents in step with a guest session's protocol document map. Each id that
 * appears in the operation model gets a synchronizer, built around either the document held in
 * currentlyBindingDocument or one found through provider extensions. The synchronizer is kept in
 * two lookup maps for the lifetime of that map entry. Incoming changes are routed by id to it.
 * bindDocument works the other way: it writes a new model into the map while
 * currentlyBindingDocument is set, so the document reaches synchronizeDocument only if the view
 * callback runs during that write.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.jetbrains.rd.ide.document.ProtocolDocumentHost
import com.jetbrains.rd.ide.document.ProtocolDocumentSynchronizer
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.model.DocumentsOperationModel
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.platform.codeWithMe.tests.isDistributedTestMode
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.requests.BackendPatchEngine
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import org.jetbrains.annotations.ApiStatus

class BackendDocumentHost(private val session: GuestProjectSession) : LifetimedService(), ProtocolDocumentHost {
  companion object {
    private val LOG = Logger.getInstance(BackendDocumentHost::class.java)

    @ApiStatus.ScheduledForRemoval
    @Deprecated("Use an overload accepting session")
    fun getInstance(project: Project): BackendDocumentHost = project.getService(BackendDocumentHost::class.java)

    fun getInstance(session: GuestProjectSession): BackendDocumentHost = session.getService(BackendDocumentHost::class.java)
  }

  private val documentVersions = BackendDocumentVersions()

  private val documentLogManager = BackendDocumentLogManager()

  /**
   * Both maps are filled together and, through addUnique, tied to the entry lifetime, so a
   * duplicate key fails and entries leave when the id is removed.
   */
  private val idToSynchronizersMap = HashMap<RdDocumentId, ProtocolDocumentSynchronizer>()
  private val documentToSynchronizersMap = HashMap<Document, ProtocolDocumentSynchronizer>()

  /**
   * Set only inside bindDocument around the map write, and cleared on both success and failure.
   */
  internal var currentlyBindingDocument: Document? = null

  internal val operationModel: DocumentsOperationModel get() = this.session.solution.documentsOperationModel

  init {
    // view calls synchronizeDocument for entries already in the map and for each later one, each
    // with a lifetime that ends when the entry is removed.
    serviceLifetime.launchOnUi {
      operationModel.documents.view(serviceLifetime) { lifetime, id, model -> synchronizeDocument(lifetime, id, model) }
    }
  }

  internal fun synchronizeDocument(
    lifetime: Lifetime,
    documentId: RdDocumentId,
    documentModel: RdDocumentModel
  ) {
    // A document being bound locally takes priority over any provider lookup.
    val document = currentlyBindingDocument ?: findOrCreateDocument(documentId, documentModel)
    // With no usable document, the id is dropped later on the UI thread; the lifetime check skips
    // the removal if the entry is already gone.
    if (document == null) {
      application.invokeLater {
        if (lifetime.isNotAlive) return@invokeLater
        operationModel.documents.remove(documentId)
      }
      return
    }

    val documentLog = documentLogManager.register(
      lifetime,
      session.clientId,
      documentId,
      initialDocVersion
    )
    val documentVersionHolder = documentVersions.createDocumentVersionHolder(
      lifetime,
      documentId
    )
    val synchronizer = ProtocolDocumentSynchronizer(
      document,
      documentModel,
      documentId,
      documentVersionHolder,
      documentLog,
      BackendPatchEngine.getInstance(session.appSession),
      isDistributedTestMode(application),
      false
    )
    // The initial text is sent before the synchronizer is registered, so lookups cannot reach it
    // before that.
    synchronizer.sendInitialTextChange();

    // Disposing the synchronizer is tied to the entry lifetime.
    Disposer.register(lifetime.createNestedDisposable(), synchronizer)
    documentToSynchronizersMap.addUnique(lifetime, document, synchronizer)
    idToSynchronizersMap.addUnique(lifetime, documentId, synchronizer)
    documentModel.change.advise(lifetime) { applyChange(it) }
    // Listeners are told only after both maps hold the synchronizer, so they can look it up.
    session.project.messageBus.syncPublisher(BackendDocumentHostListener.TOPIC)
      .documentBound(lifetime, session, documentId, documentModel, document)
  }


  fun applyChange(change: RdDocumentChangeBase) {
    val documentId = change.documentId
    // A change for an unbound id throws IllegalStateException with an empty message.
    val synchronizer = tryGetSynchronizer(documentId) ?: error("")

    synchronizer.receiveDocumentChange(change)
  }

  fun tryGetSynchronizer(document: Document): ProtocolDocumentSynchronizer? {
    return documentToSynchronizersMap[document]
  }

  fun tryGetSynchronizer(documentId: RdDocumentId): ProtocolDocumentSynchronizer? {
    return idToSynchronizersMap[documentId]
  }

  fun getDocument(documentId: RdDocumentId): Document {
    val synchronizer = tryGetSynchronizer(documentId)
    // Throws NullPointerException when the id has no synchronizer.
    return synchronizer!!.document
  }

  private fun findOrCreateDocument(documentId: RdDocumentId, documentModel: RdDocumentModel): Document? {
    // computeSafeIfAny stops at the first non-null result. A provider that accepts but yields no
    // document still returns a pair, which ends the search and leads to null below.
    val (document, provider) = BackendDocumentProvider.EP_NAME.computeSafeIfAny {
      if (!it.accept(session, documentId, documentModel)) return@computeSafeIfAny null
      val doc = it.document(session, documentId, documentModel)
      doc to it
    } ?: run {
      LOG.warn("${documentId.toDebugString()}")
      return@findOrCreateDocument null
    }
    if (document == null) {
      LOG.debug("$provider${documentId.toDebugString()}")
      return@findOrCreateDocument null
    }

    val permissionManagerHost = ClientPermissionManager.getInstance(session)
    // Documents not visible to this client are logged as errors and treated as not found.
    if (!permissionManagerHost.isVisible(document)) {
      LOG.error("$session${documentId.toDebugString()}")
      return@findOrCreateDocument null
    }

    return document
  }

  /**
   * File-backed documents get an id derived from the bound file; a failed bind throws
   * IllegalArgumentException with the file name.
   */
  override fun createId(document: Document): RdDocumentId {
    val file = FileDocumentManager.getInstance().getFile(document)
    if (file != null) {
      val fileId = BackendVirtualFileSystemHost.getInstance(session).bindFile(file)
              ?: throw IllegalArgumentException(file.name)
      return RdDocumentIdWithFileId(fileId)
    } else {
      return super.createId(document)
    }
  }

  /**
   * Idempotent: an already bound document returns its existing id without creating a model.
   */
  fun bindDocument(document: Document): RdDocumentId {
    val synchronizer = tryGetSynchronizer(document)
    if (synchronizer != null) {
      return synchronizer.documentId
    }

    val id = createId(document)

    val permissionManagerHost = ClientPermissionManager.getInstance(session)
    require(permissionManagerHost.isVisible(document)) { "${session}${id.toDebugString()}" }

    val current = this::currentlyBindingDocument
    // Nested binding is rejected, since only one document can be handed to synchronizeDocument at
    // a time.
    require(current.get() == null) { "" }

    current.set(document)
    try {
      val extensions = BackendDocumentExtensionsProvider.EP_NAME.extensions.flatMap {
        it.getExtensions(session, document)
      }

      val documentModel = RdDocumentModel(
        null,
        extensions,
        (document as? DocumentImpl)?.isWriteThreadOnly ?: true
      )

      FileDocumentManager.getInstance().getFile(document)?.let {
        // The backing file is bound before the model enters the map.
        BackendVirtualFileSystemHost.getInstance(session).bindFile(it, true, true)
      }

      operationModel.documents[id] = documentModel
    } catch (ex: Throwable) {
      current.set(null)
      throw ex
    }
    current.set(null)

    return id
  }
}
