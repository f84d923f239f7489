package download

/** Receives the status text of a running download. */
typealias DownloadListener = (String) -> Unit
