package app.belnevex.vault.remote

import app.belnevex.vault.db.LibraryDao
import app.belnevex.vault.library.BestLogic
import app.belnevex.vault.library.Segment
import java.util.Random

private suspend fun loadSegments(dao: LibraryDao, rnd: Random): List<Segment> {
    val heatRows = dao.allHeat()
    val all = dao.allVideos()
    // Heat rows and all videos come from two separate queries.
    return BestLogic.build(heatRows, all, rnd = rnd)
}
