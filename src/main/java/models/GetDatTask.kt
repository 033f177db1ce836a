package models

import androidx.annotation.Keep

/**
 * The (empty) success value of the push update task; its outcome goes to the REM report only.
 */
@Keep
class GetDatTask
