package app.belnevex.vault.remote

import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.db.VideoEntity
import app.belnevex.vault.library.BestLogic
import app.belnevex.vault.library.Segment
import java.util.Random

internal suspend fun loadSmartSegments(
    vids: List<VideoEntity>,
    dao: LibraryDao,
    sec: Int,
    cnt: Int,
    rnd: Random,
): List<Segment> {
    val heatRows = dao.allHeat()
    val moments = dao.allMoments()
    // sec * 1000L widens to Long before multiplying, so 30 becomes 30000 without Int overflow.
    return BestLogic.smart(vids, heatRows, moments, sec * 1000L, cnt, rnd)
}
