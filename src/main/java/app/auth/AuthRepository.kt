package app.auth

/**
 * The actions screens' data source (ActionsRepositoryImpl); its callers cast it to the implementation.
 */
interface AuthRepository

/** The session source ActionsRepositoryImpl is made with: SessionHolder's shared service. */
typealias SessionManager = RasMarker
