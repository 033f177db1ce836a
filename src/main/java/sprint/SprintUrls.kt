package sprint

import androidx.annotation.Keep

/**
 * The URLs the RAS service returns for a Sprint user (status 303), in the order given.
 */
@Keep
data class SprintUrls(
    val urls: List<String> = emptyList()
)
